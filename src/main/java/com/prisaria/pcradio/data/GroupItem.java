/*
 * A plain id-and-name pair; the no-argument constructor leaves id at 0 and name null.
 */
package com.prisaria.pcradio.data;

public class GroupItem {
	public int id;
	public String name;
	
	public GroupItem(int id, String name) {
		this.id = id;
		this.name = name;
	}
	
	public GroupItem() {
		
	}
}
