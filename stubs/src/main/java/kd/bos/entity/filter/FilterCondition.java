// Stand-in of the Cosmic host: kd.bos.entity.filter.FilterCondition, only what the write-off module calls.
package kd.bos.entity.filter;

public class FilterCondition {
}
