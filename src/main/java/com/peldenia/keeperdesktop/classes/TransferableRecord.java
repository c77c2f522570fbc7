/*
 * Wraps a JSON array of records for clipboard or drag transfer and offers it only as plain text.
 */
package com.peldenia.keeperdesktop.classes;

import org.json.JSONArray;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

public class TransferableRecord implements Transferable{

    public static DataFlavor[] supportedFlavors = { DataFlavor.stringFlavor };
	private JSONArray records;
	
	public TransferableRecord(JSONArray records){
		this.records = records;
	}
	
	public DataFlavor[] getTransferDataFlavors() {
	    return supportedFlavors;
	}
	
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Flavors are compared by reference, so only the stringFlavor constant itself matches, not
		// an equal flavor object.
		for(DataFlavor myFlavor: supportedFlavors)
			if(flavor == myFlavor)
				return true;
		return false;
	}
	
	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		// The requested flavor is not checked, and the array is serialized to JSON text on each
		// call.
		return records.toString();
	}
}
