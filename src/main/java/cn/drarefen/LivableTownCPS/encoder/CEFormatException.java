/*
 * Checked IOException subtype that carries only a caller-supplied message.
 */
package cn.drarefen.LivableTownCPS.encoder;

import java.io.IOException;

public class CEFormatException extends IOException
{
	public CEFormatException(String message)
	{
		super(message);
	}
}
