// Stand-in of the Cosmic host: kd.bos.form.control.EntryGrid, only what the write-off module calls.
package kd.bos.form.control;

public class EntryGrid {
}
