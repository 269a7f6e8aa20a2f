/*
 * Resolves SRV and NAPTR records through dnsjava's Lookup and turns each record into a fixed-width
 * row of strings. It also lists every local interface address as "address / interface" text and
 * logs such lists. A static initializer loads three native libraries, which back the native
 * initialize and daemon start and stop methods, and turns on dnsjava's verbose option.
 * resolveDNSHost returns null for every failure except one: an exception while rows are being
 * filled, after the result array has been allocated.
 */
package com.belrito.dns;

import android.text.TextUtils;

import com.belrito.core.Logger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.NAPTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Type;

/**
 * DNS and network utilities
 */

public class DnsUtils {

    /**
     * These constants reuse dnsjava's Type codes. resolveDNSHost accepts only RTV_SRV and
     * RTV_NAPTR; the others reach its default branch.
     */
    public final static int RTV_Undefined   = -1;
    public final static int RTV_A           = Type.A;
    public final static int RTV_SRV         = Type.SRV;
    public final static int RTV_NAPTR       = Type.NAPTR;
    public final static int RTV_AAAA        = Type.AAAA;
    
	public static final String TAG = "DnsUtils";

    public static native void initialize();
    public static native boolean startDaemon();
    public static native boolean stopDaemon();
    static {
    	// If any library fails to load, the error escapes the static initializer and the class
    	// cannot be used.
    	System.loadLibrary("UCLoggerCore");
    	System.loadLibrary("UCUtilsCore");
    	System.loadLibrary("DNS");
    	// Set here so the option is in place before resolveDNSHost builds its first Lookup.
    	System.setProperty("dnsjava.options", "verbose=true");
    }
    
    /**
     * Example: one SRV answer with target sip.example.com., port 5060, priority 10, weight 20 and
     * TTL 3600 gives {{"sip.example.com.", "5060", "10", "20", "3600"}}. The result is null for an
     * empty host, an unsupported type, an unsuccessful lookup, or an exception raised before the
     * array is allocated.
     */
    public static String[][] resolveDNSHost( int type, String host ) {
    	String[][] outResponses = null;
    	
    	if( TextUtils.isEmpty(host) ) {
    		Logger.v(TAG, "DNS_MGR empty host" + ", type: " + type );
    		return outResponses;
    	}
    	
    	int requestresponseType = -1;
    	
    	// DNS format
		int nElements = -1;  
    	
    	switch( type ) {
    	case RTV_SRV:
			
    		nElements = 5;  //Target, Port, Priority, Weight, TTL   
    		requestresponseType = RTV_SRV;
    		break;
			
    	case RTV_NAPTR:
			
    		nElements = 2;  //service, replacement 
		    requestresponseType = RTV_NAPTR;
		    break;
		    
    	default:
			
		    Logger.v(TAG, "DNS_MGR bad type: " + type);
		    // When assertions are disabled this only logs; nElements stays -1, so the lookup is
		    // skipped and null is returned.
		    assert false;
		    break;
    	}
    	
    	if( nElements > 0 ) {
    		
    		try {
    			
				Lookup lookup = new Lookup(host, requestresponseType); 
			    Record[] results = lookup.run();

			    // Results are read only after a SUCCESSFUL status.
			    if (lookup.getResult() == Lookup.SUCCESSFUL) {
			    	
			    	// There is one row per answer record, each nElements wide, filled in answer
			    	// order through k. If a cast or conversion fails partway through, the catch
			    	// below returns this array with its later rows still null.
			    	outResponses = new String[ results.length ][nElements];
			    	
			      int k = 0 ;
			      for( Record record : results ) { 
			    	  
				    String[] response = new String[nElements];
			        assert record.getType() == requestresponseType;
			        
			        switch( requestresponseType ) {
			        
			        case RTV_SRV:
	
				        SRVRecord srvrecord = (SRVRecord)record;
				        response[0] = srvrecord.getTarget().toString(); 
				        response[1] = Long.toString(srvrecord.getPort());
				        response[2] = Long.toString(srvrecord.getPriority());
				        response[3] = Long.toString(srvrecord.getWeight());
				        response[4] = Long.toString(srvrecord.getTTL());
				        break; 
				        
			        case RTV_NAPTR: 
	
			        	NAPTRRecord naptrrecord = (NAPTRRecord)record;
			        	response[0] = naptrrecord.getService().toString(); 
					    response[1] = naptrrecord.getReplacement().toString(); 
			        	break;
					    
			        }
			        
			        outResponses[k] = response;
			        k++;
			      }
			    } else { // END Lookup result
			      Logger.e(TAG, "DNS_MGR Bad result: " + lookup.getResult() + ", error: "  + lookup.getErrorString() );
			    }
    		} catch (Exception e) {
    			Logger.e(TAG, "DNS_MGR " + e.getMessage());
    		}
    		
    	} //END if proper enum type
    	return outResponses;
    }
    

    public static String[] getIPAddresses() {
    	
    	ArrayList<String> aItems = new ArrayList<String>();
		
    	try {  
    		Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
    		// The null check covers the case where getNetworkInterfaces finds no interfaces and
    		// returns null.
    		while( en != null && en.hasMoreElements() ) {

    			NetworkInterface intf = en.nextElement();
    			Enumeration<InetAddress> enumIPAddr = intf.getInetAddresses();
    			while( enumIPAddr.hasMoreElements() ) {
    				InetAddress iNetAddress = enumIPAddr.nextElement();
    				aItems.add( iNetAddress.getHostAddress().toString() + " / " + intf.getName() );
    			}
    		}
    	} catch( SocketException e ) {
    		Logger.v(TAG, "CONN_MGR Local address getIPAddresses failed");
    		e.printStackTrace();
    	}
    	
    	return  aItems.toArray( new String[ aItems.size() ] );
    }
    
    public static void printIPAddresses( final String[] interfaces ) {
    	
      	for( String interfaceName : interfaces )
    		Logger.v(TAG, "CONN_MGR Local address: " + interfaceName );  
      	
    }
    
    

}
