// Stand-in of the Cosmic host: kd.bos.entity.validate.ErrorLevel, how grave a check or operation message is.
package kd.bos.entity.validate;

public enum ErrorLevel {
	Info, Warning, Error, FatalError
}
