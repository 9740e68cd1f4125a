// Stand-in of the Cosmic host: kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs, target bills just filled from their source rows.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterFieldMappingEventArgs {

	private final ExtendedDataEntitySet targetExtDataEntitySet;
	private final Map<String, IDataEntityProperty> fldProperties;

	public AfterFieldMappingEventArgs(ExtendedDataEntitySet targetExtDataEntitySet, Map<String, IDataEntityProperty> fldProperties) {
		this.targetExtDataEntitySet = targetExtDataEntitySet;
		this.fldProperties = fldProperties;
	}

	public ExtendedDataEntitySet getTargetExtDataEntitySet() {
		return targetExtDataEntitySet;
	}

	/** The source fields read by the conversion, by "entry.field" key. */
	public Map<String, IDataEntityProperty> getFldProperties() {
		return fldProperties;
	}
}
