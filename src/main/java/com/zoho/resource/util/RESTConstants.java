/*
 * Shared constants for the REST layer: a parent field name, a read-only suffix, a reference field
 * index and an enum of HTTP header names. Each HTTPHeader constant carries its literal header
 * string, which getName returns.
 */
package com.zoho.resource.util;

public interface RESTConstants
{
	public static final String PARENT_FIELD_NAME="parent";
	public static final String READONLY_SUFFIX="_RO";
	public static final int REFERENCE_FIELD_INDEX=100;

	/**
	 * An enum name and its header string can differ; for example, ACCEPT_TYPE_OVERRIDE maps to
	 * "X-Accept". Header lookups therefore need getName rather than name().
	 */
	public static enum HTTPHeader
	{
			CONTENT_ARRAY("X-Content-Array"),
			HTTP_METHOD_OVERRIDE("X-HTTP-Method-Override"),
			IGNORE_DEFAULT_CRITERIA("X-Ignore-Default-Criteria"),
			POST_ON_PUT("X-Post-On-Put"),
			POST_AND_GET("X-Post-And-Get"),
			IGNORE_REDISCACHE("X-Ignore-RedisCache"),
			START_TIME("Start_Time"),
			DEVELOPMENT_MODE("X-Development-Mode"),
			IGNORE_MEMCACHE("X-Ignore-MemCache"),
			INCLUDE_REFERENCE("X-Include-Reference"),
			DISABLE_MAIL("X-Disable-Mail"),
			REMOTE_DATA("X-Remote-Data"),
			ACCEPT_TYPE_OVERRIDE("X-Accept"),
			ACP_REQUIRED("X-AcpSercet-Required"),
			CACHE_MIGRATION("X-Cache-Migration"),
			AUDITING_DONE("X-Auditing-done"),
			SLAVE_FETCH("X-Salve-Fetch"),
			IGNORE_IAM2_CACHECLEARANCE("X-Ignore-IAM2-CacheClearance"),
            LDAP_CLIENT_DELETE("LDAP_CLIENT_DELETE");
			private String headerName = null;

			HTTPHeader(String value)
			{
				headerName=value;
			}

			public String getName()
			{
				return headerName;
			}
	}
}
