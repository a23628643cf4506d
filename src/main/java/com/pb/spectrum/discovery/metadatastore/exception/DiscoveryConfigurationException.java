/*
 * A configuration error that keeps its own message, wrapped exception and ErrorCode instead of
 * passing them to Exception's constructor. getMessage returns the stored message, the wrapped
 * exception is read through getException, and Throwable's getCause stays null. getErrorCode works
 * only on instances built with an ErrorCode; otherwise the field is null and the call throws
 * NullPointerException.
 */
package com.pb.spectrum.discovery.metadatastore.exception;

public class DiscoveryConfigurationException extends Exception{
	private String message;
	private Exception exception;
	
	public enum ErrorCode{
		INTERNAL_ERROR(11), 
		NOT_FOUND(21);
		private int errorCode;
		private ErrorCode(int errorCode){
		    this.errorCode=errorCode;
		}
		public int getErrorCode(){
		       return this.errorCode;
		}
	};
	
	private ErrorCode errorCode;
	public int getErrorCode(){
		return this.errorCode.getErrorCode();
	}

	public DiscoveryConfigurationException(){
		
	}
	
	public DiscoveryConfigurationException(String message){
		this.message=message;
	}
	
	public DiscoveryConfigurationException(String message, Exception exception){
		this.message=message;
		this.exception=exception;
	}
	
	public DiscoveryConfigurationException(String message, ErrorCode errorCode){
		this.message=message;
		this.errorCode=errorCode;
	}
	public DiscoveryConfigurationException(String message, Exception exception, ErrorCode errorCode){
		this.message=message;
		this.exception=exception;
		this.errorCode=errorCode;
	}
	
	public String getMessage(){
		return this.message;
	}
	
	public Exception getException(){
		return this.exception;
	}
}
