package MinoTia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class IngestionHttpClient 
{

	/**
	 * Version - includes check for running updated truststore if present
	 */
	public static final String version = "IngestionHttpClient v1.0.01";
	
	/**
	 * File size max.
	 */
	public static final int maxLogFileSize = 2048000;

	/**
	 * File count max.
	 */
	public static final int maxLogFileCount = 5;

	/**
	 * Valid flag.
	 */
	public boolean isValid = false;

	/**
	 * manual override for quitting if fatal exception occurs and we want to keep trying
	 */
	public boolean quitOverride = false;

	/**
	 * Used to parse JSON responses and create class type hierarchy.
	 */
	private IngestionJSONParser ingestionJSONParser = new IngestionJSONParser();
	
	/**
	 * Used for output to disk.
	 */
	private Handler fileHandler = null;
	
	/**
	 * Used for output to disk.
	 */
	private Formatter simpleFormatter = null;
	
	/**
	 * String for translating HTTP calls to format for logger.
	 */
	private String logString = "";
	
	/**
	 * SSLContext deals with SSL communications.
	 */
	private SSLContext sslcontext = null;

	/**
	 * Used for connections to HTTP host.
	 */
	private CloseableHttpClient httpclient = null;
	
	/**
	 * Logger for debug.
	 */
	public static final Logger log = Logger.getLogger(IngestionHttpClient.class.getName());
	
	/**
	 * Target host for all requests.
	 */
	private HttpHost target = null;
	

	/** 
	 * Host parameters
	 * */
	private String host = "";
	private String protocol = "";
	private String endpoint = "";
	private String user = "";
	private String password = "";
	private int port = 0;

	/** Proxy parameters **/
	private String proxyHost = null;
	private int proxyPort = 0 ;
	private String proxyUser = null;
	private String proxyPswd = null;
	private String proxyProtocol = "http";
	private String proxyport_S = null;
	private String proxyAuth = null;
	private String proxyServer = null;
	private String proxyDomain = null;
	
	/*** File zipping parameters ***/
	public String sourceDirectory = null;
	public String zipName = null;
	public String zipPrefix = null;
	public String trustedStoreName = null;
	public String trustedStorePassword = null;
	public boolean sendZipOnly = true;
	public boolean addTimeStamp = false;
	
	/*** Password encryption fields **/
	private String epassword = null;
	private String eproxypassword = null;

	/** Port number */
	public String port_S = "";
	
	/** Debug flag. */
	public boolean debugFlag = false;

	/** Internal logging flag */
	public boolean internalDebug = false;
		
	/** Property object for run-time configuration. */
	public Properties prop = null;
	
	/** Retry - delay between possible non-fatal errors. */
	public Long sleep_time = 60L;
	
	protected String APIVersion = "";
    
	
    public String getUser()
    {
    	return(this.user);
    } // end getUser
    
	/**
	 * Load properties, set up logging and error reporting for run-time server.
	 * 
	 */
	public void Load_Properties() 
	{
		// set up logging
		try 
		{
			// Rotates across 5 files of at most 2048000 bytes each, and appends to an existing log
			// rather than truncating it.
			fileHandler = new FileHandler("./DensifyCallLog.log", maxLogFileSize, maxLogFileCount, true);
			log.addHandler(fileHandler);
			fileHandler.setLevel(Level.ALL);
			log.setLevel(Level.ALL);
			simpleFormatter = new SimpleFormatter();
		} 
		catch (IOException exception) 
		{
			log.log(Level.SEVERE, "Error occur in FileHandler.", exception);
		}

		// The handler stays null when the log file cannot be created, and logging then continues
		// through the parent handlers only.
		if (fileHandler != null)
		{
			fileHandler.setFormatter(simpleFormatter);
		} // end if
		
		
		// Load in properties
		try 
		{
			// This runs after JVM startup, so the default charset may already be fixed and may not
			// change.
			System.setProperty("file.encoding", "UTF-8");
			FileInputStream fis = new FileInputStream(Utils.ConfigFileName);
			// The prop field must be non-null before this call; the constructor creates it just
			// before calling Load_Properties.
			prop.load(fis);
			// cleanup
			fis.close();

			debugFlag = (prop.getProperty("debug", "false").trim().toLowerCase()).equals("true");
			internalDebug = (prop.getProperty("internal", "false").trim().toLowerCase()).equals("true");
			sendZipOnly = (prop.getProperty("zip", "false").trim().toLowerCase()).equals("true");
			addTimeStamp = (prop.getProperty("stamp", "false").trim().toLowerCase()).equals("true");
			

			Utils.check_argument(proxyHost = prop.getProperty("proxyhost", ""), "Proxy host name (proxyhost)");
			Utils.check_argument(proxyProtocol = prop.getProperty("proxyprotocol","https"), "Proxy protocol (proxyprotocol)");
			Utils.check_argument(proxyport_S = prop.getProperty("proxyport","443"), "Proxy port (proxyport)");
			// A non-numeric proxyport throws NumberFormatException, which the IOException handler
			// does not catch, so it escapes the constructor.
			proxyPort = Integer.parseInt(proxyport_S);
			Utils.check_argument(proxyUser = prop.getProperty("proxyuser", ""), "Proxy username (proxyuser)");
			Utils.check_argument(proxyPswd = prop.getProperty("proxypassword", ""), "Proxy password (proxypassword)");
			Utils.check_argument(proxyAuth = prop.getProperty("proxyauth","Basic"), "Proxy authentication (proxyauth)");
			Utils.check_argument(proxyServer = prop.getProperty("proxyserver", ""), "Proxy server (proxyserver)");
			Utils.check_argument(proxyDomain = prop.getProperty("proxydomain", ""), "Proxy domain (proxydomain)");
			
	
			Utils.check_argument(endpoint = prop.getProperty("endpoint","/CIRBA/api/v2/"), "API endpoint (endpoint)");
			Utils.check_argument(user = prop.getProperty("user", "admin"), "API admin (user)");
			Utils.check_argument(password = prop.getProperty("password", "admin"), "API password (password)");
			Utils.check_argument(host = prop.getProperty("host", "localhost"), "Densify Host Name (host)");
			Utils.check_argument(protocol = prop.getProperty("protocol", "https"), "Protocol (protocol)");
			Utils.check_argument(port_S = prop.getProperty("port", "443"), "Densify Port (port)");
			
			// Same rule as proxyport: a non-numeric port escapes as an unchecked exception.
			port = Integer.parseInt(port_S);


			// check sleep value -- has to be between 10 seconds and 60 minutes
			sleep_time = Utils.check_range_L(Utils.check_argument(prop.getProperty("c_sleep", "60"), "Sleep Time (c_sleep)"), 10L, 3600L);
	
			// encryption information
			Utils.check_argument(epassword = prop.getProperty("epassword", ""), "Encrypted ServiceNow password (epassword)");
			Utils.check_argument(eproxypassword = prop.getProperty("eproxypassword", ""), "Encrypted Proxy password (eproxypassword)");

			// source and zip information
			Utils.check_argument(sourceDirectory = prop.getProperty("source","source"), "Source Directory (source)");
			Utils.check_argument(zipName = prop.getProperty("zipname","__TRANSFER__"), "zipFile name (zipname)");
			Utils.check_argument(zipPrefix = prop.getProperty("zipprefix",""), "zipFile prefix (zipprefix)");
			// The value is trimmed so that a trailing space in the config file still resolves to
			// the right file name, and a blank value still means "no truststore".
			Utils.check_argument(trustedStoreName = (prop.getProperty("truststore","")).trim(), "trust store name (trustfile)");
			Utils.check_argument(trustedStorePassword = (prop.getProperty("trustpassword","changeit")).trim(), "trust store password (trustpassword)");


			
			// When debug is off, records stop reaching the parent (console) handlers and only
			// WARNING and above are logged, which suppresses the INFO request traces written in
			// httpCore.
			if (!debugFlag) {
				log.setUseParentHandlers(false);
				log.setLevel(Level.WARNING);
			} else {
				log.setUseParentHandlers(true);
				log.setLevel(Level.ALL);
			}
		} 
		catch (IOException ex) 
		{
			// A missing or unreadable config.cfg ends the process with exit code 4. No client is
			// ever built in that case.
			log.log(Level.SEVERE, "Densify configuration: Unable to open config file config.cfg", ex.getMessage());
		    System.exit(4);
			
		}
	}
	
	/**
	 * Cleanup.
	 */
	public void terminate_client()
	{ 
		if (fileHandler != null) 
		{
			fileHandler.flush();
	        // Closes every handler on the logger, not just fileHandler, so handlers attached by
	        // other code are closed too.
	        for (Handler h : log.getHandlers()) 
	        {
	            h.flush();
	            h.close();
	        }
	        log.removeHandler(fileHandler);
		}
	} // end terminate_client
	

    /**
     * Utility to not lose exception details when something outside of HTTP goes wrong.
     * @param e -- the exception
     */
    public void logAndBail(Exception e)
    {
    	System.out.println("WARN: major failure encountered - " + e.getMessage());
		e.printStackTrace();
		log.log(Level.SEVERE, "Major failure encountered - ", e);
		isValid = false;
	
    } // end logAndBail
   
    /**
     * Special method to process local truststore if present.
     * @param trustfilename -- name of the truststore file
     * @param trustfilepassword -- password to access the file
     * @return SSLContext for complete standard framework.
     * @throws GeneralSecurityException
     * @throws IOException
     */
	public SSLContext setupTrustStore(String trustfilename, String trustfilepassword) throws GeneralSecurityException, IOException
	{		
		// A null or empty name returns null, and the constructor then falls back to
		// SSLContexts.createDefault().
		if (trustfilename == null || trustfilename.length() == 0)
		{
			return(null);
		} // end if 
		
	
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Initialising with a null KeyStore loads the JVM's default trusted CAs (cacerts). These
		// back up the local store.
		tmf.init((KeyStore)null);

		X509TrustManager defaultTm = null;
		for (TrustManager tm : tmf.getTrustManagers()) 
		{
		    if (tm instanceof X509TrustManager) 
		    {
		    	defaultTm = (X509TrustManager) tm;
		        break;
		    }
		}

		FileInputStream myKeys = new FileInputStream(trustfilename); 

		// load the local trust store
		KeyStore myTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// A wrong password or a corrupt file throws here. The stream stays open in that case
		// because close() is never reached.
		myTrustStore.load(myKeys, trustfilepassword.toCharArray());
		myKeys.close();

		tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(myTrustStore);

		X509TrustManager myTm = null;
		for (TrustManager tm : tmf.getTrustManagers()) 
		{
		    if (tm instanceof X509TrustManager) 
		    {
		    	myTm = (X509TrustManager) tm;
		        break;
		    }
		}

		final X509TrustManager finalDefaultTm = defaultTm;
		final X509TrustManager finalMyTm = myTm;
		// Trusts a server certificate when it chains to either the local store or the default CAs.
		// The local store is tried first, and the default one is used only when the local check
		// fails.
		X509TrustManager customTm = new X509TrustManager() {
		    @Override
		    public X509Certificate[] getAcceptedIssuers() {
		        // Only server-cert checking is combined; client side uses the default issuers.
		        return finalDefaultTm.getAcceptedIssuers();
		    }

		    @Override
		    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		        try {
		            // If the local store held no X509 trust manager, finalMyTm is null and this
		            // throws NullPointerException. That exception is not a CertificateException,
		            // so the fallback is skipped.
		            finalMyTm.checkServerTrusted(chain, authType);
		        } catch (CertificateException e) {
		            // This will throw another CertificateException if this fails too.
		        	finalDefaultTm.checkServerTrusted(chain, authType);
		        }
		    }

		    @Override
		    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		    	finalDefaultTm.checkClientTrusted(chain, authType);

		    }
		};

		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, new TrustManager[]{customTm}, null);
		// Replaces the JVM-wide default SSLContext, so every later SSLContext.getDefault() user in
		// the process gets this combined trust too.
		SSLContext.setDefault(sslContext);
		
		return(sslContext);
	
	} // end setupTrustStore

    
	/**
	 * Constructor - reads and loads the properties file, sets up logging, and so on.
	 * 
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws JSONException 
	 */
	public IngestionHttpClient() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, JSONException 
	{
		
		System.out.println("**** Densify Ingestion Client Framework (" + IngestionHttpClient.version + ") ****");
		
		logString += "+++++++++++++++++++++++ Execution Start ++++++++++++++++++++++++++++++++++++++++++\n";
		
		prop = new Properties();			
		Load_Properties();
		// The flag is set only after Load_Properties returns. logAndBail later clears it when
		// encryption setup or password decryption fails, but construction still continues.
		isValid = true;

		try 
		{
			Utils.setEncryption();
		} 
		catch (UnsupportedEncodingException e) 
		{
			logAndBail(e);
		} 
		catch (NoSuchPaddingException e) 
		{
			logAndBail(e);
		}
		
		if (this.epassword != null && this.epassword.length() != 0)
		{
			try 
			{
				// On decryption failure the plain "password" property, or its default, stays in
				// use.
				this.password = Utils.decryptString(this.epassword, this.internalDebug);
			} 
			catch (InvalidKeyException e) 
			{
				logAndBail(e);
			} 
			catch (IllegalBlockSizeException e) 
			{
				logAndBail(e);
			}
			catch (BadPaddingException e) 
			{
				logAndBail(e);
			} 
			catch (IOException e) 
			{
				logAndBail(e);
			}
			
		}
		
		if (this.eproxypassword != null && this.eproxypassword.length() != 0)
		{
			try 
			{
				this.proxyPswd = Utils.decryptString(this.eproxypassword, this.internalDebug);
			} 
			catch (InvalidKeyException e) 
			{
				logAndBail(e);
			} 
			catch (IllegalBlockSizeException e) 
			{
				logAndBail(e);
			}
			catch (BadPaddingException e) 
			{
				logAndBail(e);
			} 
			catch (IOException e) 
			{
				logAndBail(e);
			}
			
		}
		
		
		if (this.debugFlag)
		{
			System.out.println("Target parameters are: host=" + host + "; port=" + port + "; protocol=" + protocol);
		} // end if
		
		// All requests go to this host. endpoint + resource_tag supplies only the path part.
		target = new HttpHost(host, port, protocol);
		ingestionJSONParser = new IngestionJSONParser();
		
		// check for truststore override
		System.out.println("Establishing SSL context.");
		try 
		{
			System.out.println("\tScanning for trusted store requirement: (" +  this.trustedStoreName + ")");
			sslcontext = setupTrustStore(this.trustedStoreName, this.trustedStorePassword);
		} 
		catch (GeneralSecurityException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		   // A null context covers both cases: no truststore was configured, or loading it failed.
		   // Any failure here was only printed.
		   if (sslcontext == null)
		   {
			   System.out.println("\tNo specialized security or failed to connect.\r\n\tReverting to default context.");
			   sslcontext = SSLContexts.createDefault(); 
					  	   
		   } // end if 
			
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		 
		// AuthScope.ANY means the API user and password are offered to any host that challenges,
		// including the proxy unless a narrower proxy scope matches below.
		credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
		
	 	// An unrecognised proxyauth value registers no proxy credentials at all.
	 	if ((proxyAuth != null) && (proxyAuth.equalsIgnoreCase("NTLM")))
	 	{
	 		credsProvider.setCredentials(new AuthScope(proxyHost, proxyPort, this.proxyProtocol), new NTCredentials(proxyUser, this.proxyPswd, proxyServer, proxyDomain));
	 	}
	 	else if ((proxyAuth != null) && (proxyAuth.equalsIgnoreCase("Basic")))
	 	{
	 		credsProvider.setCredentials(new AuthScope(proxyHost, proxyPort, this.proxyProtocol), new UsernamePasswordCredentials(proxyUser, this.proxyPswd));
	 	}	 	
	 	  
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslcontext);
        
        httpclient = HttpClients.custom()
        		.setDefaultCredentialsProvider(credsProvider)
                .setSSLSocketFactory(sslsf)
				.build();  
	
	} // end constructor


    /**
     * Request and response state is held in fields shared by all operations, so one instance must
     * not run requests concurrently. httpData and keepResponse always reflect the latest call.
     */
    private HttpRequestBase request = null;
    private HttpResponse httpResponse = null;
    private HttpEntity entity = null;
    private String httpData = null;
    private Header[] headers;
    private String keepResponse = null;
    
    /**
     * Looks up a field inside the "result" object of the last response.
     * @param fieldname -- name of the field
     * @return the field value, or null if missing or not parseable.
     */
	public String lookFor(String fieldname)
    {
		// keepResponse keeps the last non-empty body seen. A later response without an entity
		// leaves the older body in place.
		if (keepResponse == null)
		{
			return(null);
		} // end if 
		
    	JSONObject object = null;
    	JSONObject innerObject = null;
    	
    	try 
    	{
			object = new JSONObject(this.keepResponse);
			// The cast throws ClassCastException, not JSONException, if "result" is not an object.
			// That exception is not caught here.
			innerObject = (JSONObject) object.get("result");
		} 
    	catch (JSONException e) 
    	{
    		if (this.internalDebug)
    		{
    			System.out.println("lookFor failed (JSONObject creation): " +e.getMessage());
    		} // end if 
			return(null);
		}
    	
    	try 
    	{
    		String result = innerObject.getString(fieldname);
    		return(result);
		} 
    	catch (JSONException e) 
    	{
    		if (this.internalDebug)
    		{
    			System.out.println("lookFor failed (getting field): " + e.getMessage());
    		} // end if 
			return(null);
		}
   	
    	
    } // end lookFor
    
	public void putOperation(String resource_tag)
	{
		return;
	} // end putOperation

    /**
     * Master generic HTTP client call code.
     * 
     * @param setInput -- sets the content body where necessary (post, put, patch}
     * @param request -- method to call
     * @param parameters -- parameters to the method
     * @param expectedReturnCode -- expected return code
     * @param module_name -- name of the module calling in
     * @param quitIfFatal -- quit the entire system if there is a fatal failure.
     * @return true -- returned code is the same as expected, else false.
     */
	public boolean httpCore(boolean setInput, HttpRequestBase request, String parameters, int expectedReturnCode, String module_name, boolean quitIfFatal) 
	{
		// Cleared first so that a failed or bodiless call never hands the previous response data
		// to a caller.
		httpData = "";
		
		// check for proxy operation
		if ((this.proxyHost != null) && (proxyHost.length() > 0))
		{
			RequestConfig config = RequestConfig.custom()
					.setProxy(new HttpHost(proxyHost, proxyPort, this.proxyProtocol)).build();
			request.setConfig(config);
			if (this.internalDebug)
			{
				System.out.println("Submit: Executing request " + request.getRequestLine() + " to " + request.getURI() + " via " + request.getConfig().getProxy()); 
			}
						
		} // end if 
		try 
		{

			if (this.debugFlag)
			{
				System.out.println("HttpCore: " + parameters);
			} // end if 
		
			// The entity is built for every call, even when it is not attached. For example,
			// getOperation passes "{}", which is simply discarded.
			StringEntity input = new StringEntity(parameters);
			input.setContentType( "application/json" );
			
			// setInput must be true only for entity-enclosing requests (POST, PATCH). Otherwise
			// the cast throws, and the failure is reported as a fatal error.
			if (setInput)
			{		
				((HttpEntityEnclosingRequestBase)request).setEntity(input);
			} // end if 

			if (this.debugFlag)
			{
				System.out.println(request.toString());
			} // end if 

			if (this.debugFlag)
			{
				System.out.println("Sending RQ:  " + target + request.getURI());
			}
			logString += "Sending RQ:  " + target + request.getURI() + " \n"; 
			
			httpResponse = httpclient.execute(target, request);

			entity = httpResponse.getEntity();

			if (this.debugFlag)
			{
				System.out.println("----------------------------------------");
			} // end if 
			
			if (this.debugFlag)
			{
				System.out.println(httpResponse.getStatusLine());
			} // end if 
			
			logString += "---------------------------------------- \n";

			headers = httpResponse.getAllHeaders();

			for (int i = 0; i < headers.length; i++)
			{
				if (this.debugFlag)
				{
					System.out.println(headers[i]);
				} // end if 
				logString += headers[i].toString() + "\n";
			} // end for
			
			if (this.debugFlag)
			{
				System.out.println("----------------------------------------");
			} // end if 
			
			logString += "---------------------------------------- \n";


			if (entity != null) 
			{
				// Reading the entity fully also releases the pooled connection. Without it, the
				// connection would stay leased.
				String str = EntityUtils.toString(entity);

				if (this.debugFlag)
				{
					System.out.println(str);
				} // end if 

				logString += str + "\n";
				httpData = str;
				this.keepResponse = str;
				
			} // end if 
			
			
			log.log(Level.INFO, logString);
			// The accumulated trace is emitted once per call and then reset, so the log holds one
			// record per request.
			logString = "\n";

			// compare return code
			if (httpResponse.getStatusLine().getStatusCode() != expectedReturnCode)
			{
				// A mismatching status code is reported only in debug modes. Either way, the
				// caller only sees false.
				if ((!this.internalDebug) && (!this.debugFlag))
				{
					return(false);
				} // end if 
				
				System.out.println("Problem '" + httpResponse.getStatusLine().getReasonPhrase() + "' " + module_name + ".");
				return(false);

			} // end if //

			return(true);
		} 
		catch (Exception e) 
		{
			System.out.println("Fatal error " + module_name + " (Densify server): " + e.getMessage());
    		// quitOverride lets a caller suppress the exit even when quitIfFatal is set. The
    		// return after System.exit is never reached.
    		if (quitIfFatal && !this.quitOverride)
    		{
    			System.exit(5);
    			return(true);
    		} // end if 			

			return(false);
		}
	} // end httpCore
	
	public boolean patchOperation(String resource_tag, String parameters, int expectedReturnCode, String module_name, boolean quitIfFatal)
	{
		// create flavor of http Request
		try
		{
			// An illegal character in resource_tag makes the request constructor throw
			// IllegalArgumentException, which is reported here instead of reaching httpCore.
			request = new HttpPatch(endpoint + resource_tag);
		}
		catch (Exception ex)
		{
			System.out.println("Illegal URL: " + resource_tag + " when " + module_name + ". Operation failed.");
			return(false);
		
		} // end try
		
		return(this.httpCore(true, request, parameters, expectedReturnCode, module_name, quitIfFatal));

	} // end patchOperation

	public boolean postOperation(String resource_tag, String parameters, int expectedReturnCode, String module_name, boolean quitIfFatal)
	{
		// create flavor of http Request
		try
		{
			request = new HttpPost(endpoint + resource_tag);
		}
		catch (Exception ex)
		{
			System.out.println("Illegal URL: " + resource_tag + " when " + module_name + ". Operation failed.");
			return(false);
		
		} // end try
		
		return(this.httpCore(true, request, parameters, expectedReturnCode, module_name, quitIfFatal));
	} // end postOperation
	

	public boolean multipartPostOperation(String filename, String resource_tag, String parameters, int expectedReturnCode, String module_name, boolean quitIfFatal)
	{
	    // Unlike the other operations, a malformed URL here is not caught and propagates to the
	    // caller.
	    request = new HttpPost(endpoint + resource_tag);
	    request.setHeader("Expect", "100-continue");
	    
	    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
	    File f = new File(filename);
	    if (!f.exists())
	    {
	    	System.out.println("Error: file " + f.getAbsolutePath() + " does not exist.");
	    	return(false);
	    } // end if 
	    
	    // Example: with zipPrefix "p_" and stamping off, the file data.zip is uploaded as
	    // "p_data.zip".
	    String finalname = zipPrefix + (addTimeStamp ? Utils.getStamp() : "") + f.getName();
	    
	    builder.addBinaryBody("file", f, ContentType.APPLICATION_OCTET_STREAM, finalname);
	    HttpEntity multipart = builder.build();
	    ((HttpPost) request).setEntity(multipart);
	    
	    //prep and exec
	    String message = "Size = " + multipart.getContentLength() + " byte(s)\n" + "\nName = [" + f.getAbsolutePath() + " (" + finalname + ")" + "]";
	    System.out.println(message);
	    log.log(Level.WARNING, message);
	    
	    // false is passed so that httpCore does not replace the multipart body with the JSON
	    // string entity.
	    boolean success = this.httpCore(false, request, parameters, expectedReturnCode, module_name, quitIfFatal);	    	    
		// httpResponse may belong to an earlier call if this request failed before a response
		// arrived, so the 400 hint can be stale.
		if (!success && (this.httpResponse != null) && (this.httpResponse.getStatusLine().getStatusCode() == 400))
	    {
			System.out.println("Is file in use?");
			log.log(Level.WARNING, "Is file in use?");
	    } // end if 
		return(success);
	} // end multipartPostOperation
	
	
	public boolean deleteOperation(String resource_tag, String parameters, int expectedReturnCode, String module_name, boolean quitIfFatal)
	{
		// create flavor of http Request
		try
		{
			request = new HttpDelete(endpoint + resource_tag);
		}
		catch (Exception ex)
		{
			System.out.println("Illegal URL: " + resource_tag + " when " + module_name + ". Operation failed.");
			return(false);
		
		} // end try
		
		return(this.httpCore(false, request, parameters, expectedReturnCode, module_name, quitIfFatal));
	} // end deleteOperation



	public boolean getOperation(String resource_tag, int expectedReturnCode, String module_name, boolean quitIfFatal)
	{
			// create flavor of http Request
			try
			{
				request = new HttpGet(endpoint + resource_tag);
			}
			catch (Exception ex)
			{
				System.out.println("Illegal URL: " + resource_tag + " when " + module_name + ". Operation failed.");
				return(false);
			
			} // end try
			
			return(this.httpCore(false, request, "{}", expectedReturnCode, module_name, quitIfFatal));
	} // end getOperation
	
	public IngestionTypes.IngestionJobDetails getJobDetails(String job_id) throws JSONException
	{
		IngestionTypes.IngestionJobDetails jd = null;
		// A 200 status is expected for a GET here. Any other code yields null, and a transport
		// failure exits the process.
		if (!this.getOperation("jobs/" + job_id, 200, "getting job details", true))
		{
			return(null);
		} // end if 
				
		jd = this.ingestionJSONParser.getJobDetails(this.httpData);
			
		return(jd);
	} // end getJobDetails
	
	public IngestionTypes.IngestionJobResult createJob(String parameters) throws JSONException
	{
		if (this.debugFlag || this.internalDebug)
		{
			System.out.println("Job creation with parameter string: " + parameters);
		} // end if 
		
		IngestionTypes.IngestionJobResult jr = null;
		// Unlike getJobDetails, a transport failure here returns null instead of exiting.
		if (!this.postOperation("ingestion", parameters, 200, "createJob", false))
		{
			return(null);
		} // end if 
				
		jr = this.ingestionJSONParser.getJobResult(this.httpData);
			
		return(jr);
		
	}// end createJob
	
 
} // end class
