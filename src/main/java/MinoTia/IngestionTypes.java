/*
 * Declares plain data holders whose public fields mirror the JSON keys read by
 * IngestionJSONParser, so renaming a field changes which key fills it. IngestionJobDetails nests
 * an IngestionAuditInfo plus file and log arrays, IngestionJobList nests IngestionJobSummary
 * entries, and IngestionJobSubmit nests IngestionParameter entries. The classes carry no logic,
 * and a key absent from the JSON leaves its field at null or 0.
 */
package MinoTia;

// **********************************************************************************************
// General object
public class IngestionTypes
{

	public final static String version = "IngestionTypes v1.0.01";

// **********************************************************************************************

	public 
	class IngestionParameter
	{
		public String name;
		public String parameter;
	}
	
// **********************************************************************************************
	// submitted ingestion job
	public
	class IngestionJobSubmit
	{
		public String program;
		public String directory;
		public String name;
		public IngestionParameter[] parameters;
	}
	
// **********************************************************************************************
	// completed job details
	public
	class IngestionJobResult
	{
		public String job;
		/**
		 * Numeric status, unlike the text status of IngestionJobDetails; a missing key leaves it
		 * 0.
		 */
		public int status;
		public String message;
		public String program;
		public String directory;
		public String name;
	}
// **********************************************************************************************
// jobs list object
	public 
	class IngestionJobSummary
	{
		public String name;
		public String job;
	}
	
// **********************************************************************************************

	public 
	class IngestionJobList
	{
		public IngestionJobSummary[] jobs;
	}
	
// **********************************************************************************************
// A job details section 
	
	public	
	class IngestionAuditInfo
	{
		/**
		 * Snake-case names are kept because they must equal the keys in the audit JSON, e.g.
		 * "audit_name".
		 */
		public String 	audit_name;
		public String 	audit_date;
		public String 	audit_path;
		public int 		targets_audited;
		public int 		targets_failed;
		public String 	audit_end_date;
		public String 	load_date;
		public String 	load_end_date;
		public String 	load_status;
	}

// **********************************************************************************************

	public
	class IngestionFileSpec
	{
		public String filename;
		/**
		 * An int, so a JSON size above 2147483647 fails the whole parse and the parser returns
		 * null.
		 */
		public int	  size;
	}
	
// **********************************************************************************************

	public
	class IngestionLogs
	{
		public String name;
		public String contents;
	}
	
// **********************************************************************************************

	public 
	class IngestionJobDetails
	{
		/**
		 * Filled from the key "auditInfo", not from the snake-case keys used inside it.
		 */
		public IngestionAuditInfo	auditInfo;
		public IngestionFileSpec[]  files; 
		public IngestionLogs[] 		logs;
		public String 				status;
	}
	
// **********************************************************************************************

}
