// Stand-in of the Cosmic host: kd.bos.list.LinkQueryPkIdCollection, the rows a linked list shows.
package kd.bos.list;

import java.util.ArrayList;

public class LinkQueryPkIdCollection extends ArrayList<LinkQueryPkId> {

	private static final long serialVersionUID = 1L;

	public void addLinkQueryPkId(Object id) {
		add(new LinkQueryPkId(id));
	}
}
