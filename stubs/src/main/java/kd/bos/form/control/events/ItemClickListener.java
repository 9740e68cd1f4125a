// Stand-in of the Cosmic host: kd.bos.form.control.events.ItemClickListener, told when an item of a toolbar is clicked.
package kd.bos.form.control.events;

public interface ItemClickListener {

	default void beforeItemClick(BeforeItemClickEvent evt) {
	}

	default void itemClick(ItemClickEvent evt) {
	}
}
