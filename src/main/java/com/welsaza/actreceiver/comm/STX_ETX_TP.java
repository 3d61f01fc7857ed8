/*
 * Holds the byte constants that types in this package take in by implementing this package-private
 * interface.
 */
package com.welsaza.actreceiver.comm;

interface STX_ETX_TP
{

	// Byte values of the protocol's marker bytes
	///////////////////////////////////////////////////////

	byte	ESC			=	0x1B;
	byte	STX			=	0x02;
	byte	ETX			=	0x03;
	byte	ADDITION	=	0x20;

}
