/*
 * Holds values that Java code sets and page JavaScript reads: only the getters carry
 * @JavascriptInterface, so script can read but not change them. Each value starts as "", and
 * setShowGrid stores the flag as "1" or "0" because every getter returns a String.
 */
package com.velnelio.LiveMatches;

import android.webkit.JavascriptInterface;

public class AndroidInterfaceJS 
{
	private String _params = "";
	private String _imgLink = "";
	private String _key = "";
	private String _showGrid = "";
	
	public void setParams (String _newParams) {
		_params = _newParams;
	}
	@JavascriptInterface
	public String getParams()
	{
	    return _params;
	}
	
	public void setImgLink (String _newImgLink) {
		_imgLink = _newImgLink;
	}
	@JavascriptInterface
	public String getImgLink()
	{
	    return _imgLink;
	}
	
	public void setKey (String _newKey) {
		_key = _newKey;
	}
	@JavascriptInterface
	public String getKey()
	{
	    return _key;
	}
	
	public void setShowGrid (boolean _newVal) {
		if (_newVal){
			_showGrid = "1";
		}
		else {
			_showGrid = "0";
		}
	}
	@JavascriptInterface
	public String getShowGrid()
	{
	    return _showGrid;
	}
	
}
