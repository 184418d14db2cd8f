/*
 * Checked IOException subtype constructed with neither a message nor a cause.
 */
package cn.drarefen.LivableTownCPS.encoder;

import java.io.IOException;

public class CEStreamExhausted extends IOException
{
	public CEStreamExhausted()
	{
		super();
	}
}
