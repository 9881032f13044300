package com.example.paymentplugin;

public class ConstsVariables {
	public static final boolean DEBUG = false;		//A mode for debug.

	//request states.
	public static final int GP_REQUEST_WAIT = -1, GP_REQUEST_COMPLEATE = 0, GP_REQUEST_RESTORE = 1, GP_REQUEST_ERROR = 2;
	//response states or errors.
	public static final int GP_ERROR_NONE = -1, GP_ERROR_UNKNOWN = 0, GP_ERROR_CLIENT_INVALID = 1, GP_ERROR_CANCELLED = 2, GP_ERROR_INVALID_ITEM = 3, GP_ERROR_NOT_ARROWED = 4, GP_ERROR_RECEIPT_INVALID = 5;
}
