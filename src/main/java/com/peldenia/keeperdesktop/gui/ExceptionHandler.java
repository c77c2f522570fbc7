/*
 * Logs every uncaught exception, whether reported through the Thread.UncaughtExceptionHandler
 * callback or through the AWT event-thread hook registered in the static block. Only
 * authentication failures from the JSON service trigger further action: a logout back to the login
 * panel.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.CommandResultCode;
import com.peldenia.keeperdesktop.server.JSONServiceException;
import com.peldenia.keeperdesktop.util.Logger;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
	static
	{
		// Registers this class under the AWT exception-handler system property once the class is
		// initialized; AWT then calls its public handle method for event-thread exceptions.
		System.setProperty("sun.awt.exception.handler", ExceptionHandler.class.getName());
	}

	// this is the method that AWT eventually calls to handle uncaught exceptions
	public void handle(Throwable thrown){
		handleException(Thread.currentThread(), thrown);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable thrown){
		handleException(thread, thrown);
	}

	private void handleException(Thread thread, Throwable thrown){
		Logger.log(ExceptionHandler.class,"Unhandled exception caught by handler: ",thrown);

		// Other exception types, and other result codes, are only logged.
		if(thrown instanceof JSONServiceException){
			JSONServiceException ex = (JSONServiceException)thrown;
			CommandResultCode code = ex.getResultCode();
			if(code == CommandResultCode.BAD_PASSWORD || code == CommandResultCode.INVALID_AUTH){
				handleAuthenticationFailure();
			}
		}
	}

	private void handleAuthenticationFailure(){
		MainFrame.logoutAndShowLoginPanel(true);
	}
}
