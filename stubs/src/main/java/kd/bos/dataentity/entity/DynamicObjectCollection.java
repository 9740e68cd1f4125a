// Stand-in of the Cosmic host: kd.bos.dataentity.entity.DynamicObjectCollection, the rows of an entry or a query result.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private DynamicObjectType type;
	private Object parent;

	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(DynamicObjectType type, Object parent) {
		this.type = type;
		this.parent = parent;
	}

	public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> rows) {
		this(type, parent);
		addAll(rows);
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public Object getParent() {
		return parent;
	}

	/** A new row of this collection's type, added at its end with the next seq. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type);
		add(row);
		return row;
	}

	@Override
	public boolean add(DynamicObject row) {
		adopt(row, size());
		return super.add(row);
	}

	@Override
	public void add(int index, DynamicObject row) {
		adopt(row, index);
		super.add(index, row);
	}

	@Override
	public boolean addAll(Collection<? extends DynamicObject> rows) {
		for (DynamicObject row : rows) {
			add(row);
		}
		return !rows.isEmpty();
	}

	private void adopt(DynamicObject row, int index) {
		if (parent != null) {
			row.setParent(parent);
		}
		if (row.getDynamicObjectType().getProperties().containsKey("seq") && row.getInt("seq") == 0) {
			row.set("seq", index + 1);
		}
	}
}
