/*
 * Checks a license read from the first sitelicense element of an XML document. The c attributes of
 * its line elements are joined, stripped of whitespace and hashed with a seed offset by the
 * numeric val attribute. The license is valid when the hash equals the sig attribute. Without the
 * element, it stays invalid and hash stays null.
 */
package elrovex;

import Util.Crypt;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SiteLicense
{
	boolean valid = false;
	String hash;
	
	public SiteLicense(Document doc)
	{
		Element docEl = (Element)(doc.getDocumentElement());
		NodeList nl;
		Element siteLic;
		String sig;
		String val;
		Element line;
		nl = docEl.getElementsByTagName("sitelicense");
		int l = nl.getLength();
		if (l < 1) return;
		siteLic = (Element)nl.item(0);
		
		sig = siteLic.getAttribute("sig");
		val = siteLic.getAttribute("val");
	
		nl = siteLic.getElementsByTagName("line");
		l = nl.getLength();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < l; i++)
		{
			line = (Element)nl.item(i);
			sb.append(line.getAttribute("c"));
		}

		// strip whitespace from the license text
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			if (Character.isWhitespace(c)) {
				sb.deleteCharAt(i);
				// Steps back so that the character shifted into position i is also checked.
				i--;
			}
		}

		int valVal = 0;
		try {
			valVal = Integer.parseInt(val);
		} catch (NumberFormatException nfe) {
			// A missing or non-numeric val counts as 0, which leaves the seed unchanged.
			valVal = 0;
		}

		hash = Crypt.hashIt(1311693406324658740L + valVal, sb.toString());
		if (hash.equals(sig)) {
			valid = true;
			return;
		}
	}
	
	public boolean isValid()
	{
		return valid;
	}
	
	public String getHash()
	{
		return hash;
	}
}
