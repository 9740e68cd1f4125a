// Stand-in of the Cosmic host: kd.bos.entity.botp.ConvertRuleElement, a conversion (BOTP) rule.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConvertRuleElement {

	private final LinkEntityPolicy linkEntityPolicy = new LinkEntityPolicy();

	private String id;
	private String name;
	private String sourceEntityNumber;
	private String targetEntityNumber;
	private boolean enabled;
	private final Map<String, String> fieldMap = new LinkedHashMap<>();
	private final List<String> plugins = new ArrayList<>();

	public LinkEntityPolicy getLinkEntityPolicy() {
		return linkEntityPolicy;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSourceEntityNumber() {
		return sourceEntityNumber;
	}

	public void setSourceEntityNumber(String sourceEntityNumber) {
		this.sourceEntityNumber = sourceEntityNumber;
	}

	public String getTargetEntityNumber() {
		return targetEntityNumber;
	}

	public void setTargetEntityNumber(String targetEntityNumber) {
		this.targetEntityNumber = targetEntityNumber;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Target field -> source field ("entry.field" for an entry's field, the key alone for the header's). */
	public Map<String, String> getFieldMap() {
		return fieldMap;
	}

	/** The conversion plug-ins' classes, in order. */
	public List<String> getPlugins() {
		return plugins;
	}
}
