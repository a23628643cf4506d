/*
 * A checked store error that carries one ERROR_CODE; getErrorCode returns that constant's number,
 * from 100 for IndexNotFoundException to 108 for ExecuteQueryException. ConfigurationManagerImpl
 * compares this number with IndexNotFoundException's to treat a missing index as empty data and
 * rethrow other codes, so new constants need numbers of their own.
 */
package com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector;

public class StoreConnectionException extends Exception {
		public enum ERROR_CODE{
			IndexNotFoundException(100), IOException(101), DeleteUnsuccessful(102), BulkCommitUnsuccessful(103), 
			IndexCreationError(104), UpdateUnsuccessful(105), InterruptedOrExecutionException(106), 
			RecordCountException(107), ExecuteQueryException(108);
			private int errorCode;
			private ERROR_CODE(int errorCode){
			    this.errorCode=errorCode;
			}
			public int getErrorCode(){
			       return this.errorCode;
			}
		};
		private ERROR_CODE errorCode;
		public int getErrorCode(){
			return this.errorCode.getErrorCode();
		}

		public StoreConnectionException(Throwable internalException, ERROR_CODE errorCode){
			super(internalException);
			this.errorCode=errorCode;
		}
		
		public StoreConnectionException(String message, Throwable cause, ERROR_CODE errorCode){
			super(message, cause);
			this.errorCode=errorCode;
		}

		public StoreConnectionException(String message, ERROR_CODE errorCode){
			super(message);
			this.errorCode=errorCode;
		}
		
}
