/*
 * A checked exception that adds no message or fields of its own.
 */
package com.cm.update;

public class UpdateApkException extends Exception{
	private static final long serialVersionUID = 8776066366955923322L;
}
