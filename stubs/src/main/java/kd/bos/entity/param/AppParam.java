// Stand-in of the Cosmic host: kd.bos.entity.param.AppParam, which application parameters to read: application, organization, view type.
package kd.bos.entity.param;

public class AppParam {

	private String appId;

	private Long orgId;

	private String viewType;

	public AppParam() {
	}

	public AppParam(String appId, Long orgId) {
		this.appId = appId;
		this.orgId = orgId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getViewType() {
		return viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}
}
