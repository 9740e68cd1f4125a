// Stand-in of the Cosmic host: kd.bos.form.control.EntryGrid, the grid of an entry.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
}
