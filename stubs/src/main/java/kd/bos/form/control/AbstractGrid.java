// Stand-in of the Cosmic host: kd.bos.form.control.AbstractGrid, a grid control: its link listeners and selected rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Control {

	private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
	private int[] selectRows = new int[0];

	public void addHyperClickListener(HyperLinkClickListener listener) {
		hyperLinkClickListeners.add(listener);
	}

	public List<HyperLinkClickListener> getHyperLinkClickListeners() {
		return hyperLinkClickListeners;
	}

	public int[] getSelectRows() {
		return selectRows;
	}

	public void selectRows(int[] rows) {
		this.selectRows = rows;
	}
}
