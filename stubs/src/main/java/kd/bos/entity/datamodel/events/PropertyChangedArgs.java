// Stand-in of the Cosmic host: kd.bos.entity.datamodel.events.PropertyChangedArgs, only what the write-off module calls.
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs {
}
