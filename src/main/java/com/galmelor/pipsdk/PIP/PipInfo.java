/*
 * Plain record of a Pip's ID, Bluetooth address and name, which start at -1 and empty strings.
 * toString returns only the name.
 */
package com.galmelor.pipsdk.PIP;

public class PipInfo {
	public int pipID = -1;
	public String btAddress = "";
	public String name = "";
	
	public PipInfo() {		
	}
	
	public PipInfo(PipInfo other) {
		this.name = other.name;
		this.btAddress = other.btAddress;
		this.pipID = other.pipID;
	}
	
	@Override
	public String toString() {
		return name;		
	}
}
