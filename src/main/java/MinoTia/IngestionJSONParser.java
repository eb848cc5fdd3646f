/*
 * Turns raw JSON text into the ingestion data holders declared in IngestionTypes, with one method
 * per top-level shape: an audit record, an array of job lists, a job's details or a job's result.
 * Each method builds a fresh Gson, maps JSON keys onto public fields of the same name, and on any
 * parse failure prints a message and returns null, so callers must check for null rather than
 * catch.
 */
package MinoTia;

import com.google.gson.Gson;

import org.json.JSONException;

public class 	IngestionJSONParser {

	public final static String version = "IngestionJSONParser v1.0.01";

// **********************************************************************************************
	
	public
	IngestionTypes.IngestionAuditInfo getAuditInfo(String rawString) throws JSONException
	{
		IngestionTypes.IngestionAuditInfo auditInfo = null;
		
		try
		{
			Gson gson = new Gson();
			// A null or empty input also yields null here without ever reaching the catch.
			auditInfo = gson.fromJson(rawString, IngestionTypes.IngestionAuditInfo.class);
		}
		catch (Exception ex)
		{
			System.out.println("Ingestion Audit Info parsing error: "+ex.getMessage());
		}

		return auditInfo;
	}

// **********************************************************************************************

	public
	IngestionTypes.IngestionJobList[] getJobList(String rawString) throws JSONException
	{
		IngestionTypes.IngestionJobList[] jobArray = null;

		try
		{
			Gson gson = new Gson();
			// The JSON must be a top-level array whose elements each hold a jobs array, e.g.
			// [{"jobs":[{"name":"a","job":"1"}]}] gives one list holding one summary.
			jobArray = gson.fromJson(rawString, IngestionTypes.IngestionJobList[].class);
		}
		catch (Exception ex)
		{
			System.out.println("Jobs List parsing error: "+ex.getMessage());
		}

		return jobArray;
	}

// **********************************************************************************************

	public
	IngestionTypes.IngestionJobDetails getJobDetails(String rawString) throws JSONException
	{
		IngestionTypes.IngestionJobDetails jobDetails = null;

		try
		{
			Gson gson = new Gson();
			jobDetails = gson.fromJson(rawString, IngestionTypes.IngestionJobDetails.class);
		}
		catch (Exception ex)
		{
			System.out.println("Job Details parsing error: "+ex.getMessage());
		}

		return jobDetails;
	}

// **********************************************************************************************

	public
	IngestionTypes.IngestionJobResult getJobResult(String rawString) throws JSONException
	{
		IngestionTypes.IngestionJobResult jobResult = null;

		try
		{
			Gson gson = new Gson();
			jobResult = gson.fromJson(rawString, IngestionTypes.IngestionJobResult.class);
		}
		catch (Exception ex)
		{
			System.out.println("Job Result parsing error: "+ex.getMessage());
		}

		return jobResult;
	}

} // class IngestionJSONParser
