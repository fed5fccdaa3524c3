/*
 * Static fields share player and role details across the process; unset ones stay null, or 0 for
 * roleVip.
 */
package com.taltevel.helper.utils;

public class User {

	public static String userId; 
	public static String gameId; 
	public static String roleId; 
	public static String roleName; 
	public static int roleVip; 
	public static String roleLevel;
	public static String serverId; 
	public static String serverName; 
	public static String roleBalance; 
	public static String roleUnion; 

}
