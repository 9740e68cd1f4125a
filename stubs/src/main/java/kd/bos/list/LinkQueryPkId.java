// Stand-in of the Cosmic host: kd.bos.list.LinkQueryPkId, a row a linked list shows.
package kd.bos.list;

public class LinkQueryPkId {

	private final Object id;

	public LinkQueryPkId(Object id) {
		this.id = id;
	}

	public Object getId() {
		return id;
	}
}
