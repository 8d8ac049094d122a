package elrovex;

import IvUtil.Log;
import IvUtil.Mac;

import Util.Crypt;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registration check of ivserverregn.xml: the regnKey must be the keyed hash of a network MAC of
 * this machine. getPerm() is 1L<<40 when it is, else 0.
 */
public class RegnCheck
{
	static final long REGN_KEY = 7340152093617390341L;
	String regnHash = "";
	List<String> macs = new ArrayList<String>();
	long perm = 0;

	public void setRegnHash(String regnHash)
	{
		this.regnHash = regnHash.trim();
	}

	/** Records the hardware addresses of this machine's network interfaces as xx:xx:xx:xx:xx:xx. */
	public void recordMAC()
	{
		try
		{
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				byte[] hw = ni.getHardwareAddress();
				if (hw == null || hw.length != 6) continue;
				macs.add(new Mac(hw).asIntravueFormat());
			}
		}
		catch (Exception e)
		{
			Log.logTrace(e);
		}
	}

	public void installCheck()
	{
		perm = 0;
		for (String mac : macs)
		{
			if (Crypt.hashIt(REGN_KEY, mac).equals(regnHash)) perm = 1L << 40;
		}
	}

	public long getPerm()
	{
		return perm;
	}
}
