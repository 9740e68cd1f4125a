// Stand-in of the Cosmic host: kd.bos.form.ShowType, how a form opens.
package kd.bos.form;

public enum ShowType {
	Modal, MainNewTabPage, NonModal, InContainer
}
