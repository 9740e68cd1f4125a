// Stand-in of the Cosmic host: kd.bos.log.api.OpLogAppInfo, one line of the business operation log.
package kd.bos.log.api;

import java.util.Date;

public class OpLogAppInfo {

	private String bizAppID;
	private String bizObjID;
	private String opKey;
	private String opName;
	private Date opTime;
	private Long orgID;
	private long userID;
	private String clientIP;
	private String clientName;
	private String clientType;
	private String accountId;
	private String opDescription;

	public void setBizAppID(String bizAppID) {
		this.bizAppID = bizAppID;
	}

	public void setBizObjID(String bizObjID) {
		this.bizObjID = bizObjID;
	}

	public void setOpName(String opKey, String opName) {
		this.opKey = opKey;
		this.opName = opName;
	}

	public void setOpTime(Date opTime) {
		this.opTime = opTime;
	}

	public void setOrgID(Long orgID) {
		this.orgID = orgID;
	}

	public void setUserID(long userID) {
		this.userID = userID;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public void setOpDescription(String opDescription) {
		this.opDescription = opDescription;
	}

	@Override
	public String toString() {
		return opTime + " " + accountId + " app " + bizAppID + " " + bizObjID + " " + opKey + "(" + opName + ") org "
				+ orgID + " user " + userID + " " + clientType + "/" + clientName + "@" + clientIP + ": " + opDescription;
	}
}
