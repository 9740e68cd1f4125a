// Stand-in of the Cosmic host: kd.bos.bill.IBillPlugin, marks the plug-in of a bill form (its events are those of AbstractFormPlugin here).
package kd.bos.bill;

public interface IBillPlugin {
}
