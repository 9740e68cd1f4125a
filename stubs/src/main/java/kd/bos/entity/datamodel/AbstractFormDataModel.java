// Stand-in of the Cosmic host: kd.bos.entity.datamodel.AbstractFormDataModel, only what the write-off module calls.
package kd.bos.entity.datamodel;

public class AbstractFormDataModel {
}
