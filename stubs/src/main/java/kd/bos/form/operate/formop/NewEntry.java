// Stand-in of the Cosmic host: kd.bos.form.operate.formop.NewEntry, the operation that adds a row to an entry (its parameter "entryId").
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {

	public NewEntry(String operateKey) {
		super(operateKey);
	}
}
