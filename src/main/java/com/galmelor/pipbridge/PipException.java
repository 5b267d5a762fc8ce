/*
 * Checked exception that carries an integer code, read back through getCode.
 */
package com.galmelor.pipbridge;

public class PipException extends Exception 
{
	private int m_code;
	
	public PipException(int code)
	{
		m_code = code;
	}
	
	int getCode()
	{
		return m_code;		
	}
}
