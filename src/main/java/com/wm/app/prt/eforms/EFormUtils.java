/*
 * Builds configuration names and turns a webMethods document type's field tree into a flat map of
 * placeholder values, beside a large set of string key constants. parseDocType starts the walk in
 * parseFields, which hands referenced records to parseFieldsRef. parseFieldsRef recurses on itself
 * and prefixes each nested key with the keys of the enclosing reference. Both walkers use
 * getFieldType to choose each entry's empty placeholder and write into one shared map. That map
 * also carries two bookkeeping entries, "@attributes" and "refFields", alongside the field keys.
 */
package com.wm.app.prt.eforms;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EFormUtils {
	//PIM create keys
	public static final String HOST 		= "host";
	public static final String PORT 		= "port";
	public static final String PATH 		= "path";
	public static final String LOGIN 		= "login";
	public static final String PASSWORD 	= "password";
	
	public static final String OVERWRITE 	= "overwrite";
	
	public static final String UPDATE 		= "update";
	
	
	public static final String PRT			= "WmPRT";
	
	public static final String JCR			= ".JCR";
	
	public static final char SEPERATOR		= '_';
	
	public static final String LISTENING_PATH = "listeningPath";
	public static final String TEMPLATE_PATH  = "templatePath";
	
	/**
	 * Key of the nested map from a parent key to the set of attribute names found under it; the
	 * entry lives in the same map as the field keys.
	 */
	private static final String ATTRIBUTES 	  = "@attributes";
	
	public static final String JCR_REPOS 	  = "jcrRepos";
	public static final String JCR_ARRAY	  = "jcrRepoArray";
	/**
	 * Order here is the order callers see; the second to sixth entries reuse the connection
	 * constants above.
	 */
	public static final String[] KEYS = {"friendlyName", HOST , PORT, PATH, LOGIN, PASSWORD, LISTENING_PATH, TEMPLATE_PATH};
	

	public static final String CCSID = "ccsID";
	public static final String STATUS = "status";
	public static final String MODELS = "models";
	public static final String DOC_TYPES = "docType";
	
	public static final String EFORM_DOC_ARRAY = "eformDocArray";
	
	public static final String DOCUMENT = "isDoc";
	
	public static final String CRUD_VALUES = "crudValues";
	
	public static final String CMP_START_NODES = "cmpStartNodes";

	public static final String STREAMPORT = "streamPort";
	
	public static final String INDEX_ID = "indexID";
	
	public static final String SEARCH_STRING = "searchString";
	
	public static final String OPERATOR = "operator";
	
	public static final String JOIN_CLAUSE = "joinClause";

	// CSP Keys
	public static final String[] KEYS_BT  			= {"friendlyName", HOST, PORT, LOGIN, PASSWORD};
	public static final String CSP		 			= ".CSP";
	public static final String SEARCH_STRING_ARRAY  = "searchStrings";
	public static final String JOIN_CLAUSE_ARRAY    = "joinClauses";
	public static final String NODE_IDS             = "nodeIDs";
	public static final String CONTENT_IDS          = "contentIDs";
	public static final String INDEX_IDS            = "indexIDs";
	public static final String IS_NAME				= "isName";
	public static final String IS_HOST				= "hostName";
	public static final String IS_LOGIN				= "userName";
	public static final String IS_PASSWORD			= "isPassword";
	public static final String PKG_NAME				= "packageName";
	public static final String SERVICE_NAME			= "serviceName";
	public static final String EVENT_TYPE			= "eventType";
	public static final String ENABLE				= "enable";
	
	
	public static final String CSP_FRIENDLY_NAME	= "cspServerFriendlyName";
	public static final String SEARCH_FILTER		= "searchFilter";
	
	public static final String CSP_STATUS			= "cspStatus";
	public static final String CAN_RECEIVE			= "canBeReceive";
	

	/**
	 * Private so the class is used only through its static members.
	 */
	private EFormUtils(){
		super();
	}
	
	
	//Creates the CFG name from host and port
	public static StringBuffer geteFormCFGName(String host, String port){
		// For host "h" and port "5" this yields "h_5"; a null host or port appends the text "null"
		// rather than failing.
		StringBuffer eFormCfg = new StringBuffer();
		eFormCfg.append(host);
		eFormCfg.append(EFormUtils.SEPERATOR);
		eFormCfg.append(port);
		return eFormCfg;
	}
	
	public static Map<String, Object> parseDocType (NSField[] fields){
		Map<String, Object> listMap = new HashMap<String, Object>();
		
		parseFields(fields, listMap);
		
		return listMap;
	}
	
	/**
	 * Joins the segments with no separator, so ["a","b"] gives "ab"; an empty array gives "", and
	 * any non-String element throws ClassCastException.
	 */
	private static String createEFormKey(Object[] keys){
		StringBuffer key = new StringBuffer();

		for(int lp = 0; lp < keys.length; lp++){
			key.append((String) keys[lp]);
		}
		
		return key.toString();
	}
	
	/**
	 * Walks top-level fields, whose keys come only from their own paths. References are handed to
	 * parseFieldsRef, and nested records recurse here with no prefix.
	 */
	@SuppressWarnings("unchecked")
	private static void parseFields(NSField[] fields, Map<String, Object> listMap){
		
		if(fields == null || fields.length <= 0){ return; }
		
		for(int lp = 0; lp < fields.length ; lp++){
			NSField currentField = fields[lp];
			// Each ";d;d" group (single digits only) splits the path, so "x;1;0y" becomes segments
			// "x" and "y" and the key "xy".
			String[] keys = currentField.getPath().split(";[0-9];[0-9]");
			String key 	= createEFormKey(keys);
			Object value = null;

			if (currentField instanceof NSRecordRef){
				value = getFieldType(currentField);
				// A reference is stored under its path minus the last segment, and those same
				// segments become the prefix for its fields.
				NSRecordRef currentRef = (NSRecordRef) currentField;
				List<String> refKey = new ArrayList<String>();
				for(int refLoop=0; refLoop < keys.length -1; refLoop++){
					refKey.add(keys[refLoop]);
				}
				key = createEFormKey(refKey.toArray());
				
				parseFieldsRef(refKey, currentRef.getFields(), listMap);
			}else if (currentField instanceof NSRecord){
				value = getFieldType(currentField);
				NSRecord currentRecord = (NSRecord) currentField;
				parseFields(currentRecord.getFields(), listMap);
			}else if(currentField instanceof NSField){
			
				value = getFieldType(currentField);
				//if current value is null and the field starts with @ then it must be an attribute
				if(value == null && currentField.getName().startsWith("@")){
					
					Object map = listMap.get(ATTRIBUTES);
					if(map == null){
						map = new HashMap<String, Set<String>>();
						listMap.put(ATTRIBUTES, map);
					}
				
					if(map instanceof Map){
						
						//create the parent key
						String[] parentKey = new String[keys.length-1];
						for(int loop=0; loop < parentKey.length; loop++){
							parentKey[loop] = keys[loop];
						}
						
						//Get the actually attribute fieldname
						String attribute = keys[keys.length-1];
						// Drops the first two characters of longer segments, e.g. "@abc" is
						// recorded as "bc"; segments of two characters or fewer are kept whole.
						if(attribute != null && attribute.length() > 2){
							attribute = attribute.substring(2);
						}
						
						//Get current attribute list
						Set<String> attributeList = ((Map<String, Set<String>>)map).get(createEFormKey(parentKey));
						if(attributeList == null){
							attributeList = new HashSet<String>();
							((Map<String, Set<String>>)map).put(createEFormKey(parentKey), attributeList);
						}
						//Add attribute to set of current attributes
						attributeList.add(attribute);

					}
				}
			}
			
			// Fields with no placeholder, such as scalar strings, never get a key of their own.
			if(key != null  && value != null){
				listMap.put(key, value);
			}
		}
	}
	
	/**
	 * Same walk as parseFields, but each key is parentKeys followed by the field's own path
	 * segments. "refFields" maps "/parent/name" to the first placeholder seen, so each named
	 * record is expanded at most once per shape (single or array).
	 */
	@SuppressWarnings("unchecked")
	private static void parseFieldsRef(List<String> parentKeys, NSField[] fields, Map<String, Object> listMap){
		
		//Should not add a Ref record twice so we need to keep track
		HashMap<String, Object> refMap = (HashMap<String, Object>) listMap.get("refFields");
		if(refMap == null){
			refMap = new HashMap<String, Object>();
			listMap.put("refFields", refMap);
		}
		if(fields == null || fields.length <= 0){ return; }
		
		for(int lp = 0; lp < fields.length ; lp++){
			NSField currentField = fields[lp];
			String[] currentKeys = currentField.getPath().split(";[0-9];[0-9]");
			List<String> keys = new ArrayList<String>();
			
			//Add parent keys for newly added keys
			keys.addAll(parentKeys);
			String parent = null;
			//Add the keys of the current field
			for(String currentKey: currentKeys){
				keys.add(currentKey);
			}
			
			String key = createEFormKey(keys.toArray());
			Object value = null;
			
			if (currentField instanceof NSRecordRef){

				value = getFieldType(currentField);
				NSRecordRef currentRef = (NSRecordRef) currentField;
				List<String> refKey = new ArrayList<String>();
				parent = currentField.getParentRecord().getName();
				int keySize = keys.size();
				// refKey is a view over keys minus the last segment; it serves both as this
				// reference's key and as the prefix passed down.
				refKey = keys.subList(0, keySize-1);
				key = createEFormKey(refKey.toArray());
				
				String name = currentRef.getName();
				StringBuffer buffer = new StringBuffer();
				
				// Qualifying by the parent record's name lets two references with the same name
				// under different parents each be expanded.
				if(parent != null){
					buffer.append("/");
					buffer.append(parent);
					buffer.append("/");
					buffer.append(name);
					name = buffer.toString();
				}
				// The segment comparison only applies to array refs nested at least two levels deep,
				// since it compares the last two key segments.
				if(value instanceof IData[]){
					int size = refKey.size();
					// Skips an array reference whose name was already seen as an array; a name
					// first seen as a single record is still let through, and the single record
					// stays in refMap.
					Object refValue = refMap.get(name);
					if(refValue != null){
						if(!(refValue instanceof IData)){
							continue;
						}
					}else{
						refMap.put(name, value);
					}
					
					//Gets rid of silly duplication problem like CategoryNodeRef
					if(size > 1 && refKey.get(size-1).equals(refKey.get(size-2))){
						String previousKey = createEFormKey(refKey.subList(0, size-1).toArray());
						
						Object previousValue = listMap.get(previousKey);
						if(previousValue instanceof IData[]){
							continue;
						}
					}
				}
				
				// Mirror of the array case: a single reference is skipped when its name was
				// already seen as a single record.
				if(value instanceof IData){
					Object refValue = refMap.get(name);
					if(refValue != null){
						if(!(refValue instanceof IData[])){
							continue;
						}
					}else{
						refMap.put(name, value);
					}
				}
				
				// Stored here before recursing because the final put below excludes references.
				if(key != null  && value != null){
					listMap.put(key, value);
				}
				
				parseFieldsRef(refKey, currentRef.getFields(), listMap);
			}else if (currentField instanceof NSRecord){
				value = getFieldType(currentField);
				NSRecord currentRecord = (NSRecord) currentField;
				
				//Logic to filter out duplications 
				String name = currentRecord.getName();
				StringBuffer buffer = new StringBuffer();
				int keySize = keys.size();
				parent = currentField.getParentRecord().getName();
				if(parent != null){
					buffer.append("/");
					buffer.append(parent);
					buffer.append("/");
					buffer.append(name);
					name = buffer.toString();
				}
				
				// Same shape rule as for references: an exact repeat (both arrays or both single)
				// is skipped, while the other shape is allowed once.
				Object refValue = refMap.get(name);
				if(refValue != null){
					boolean refValueArray = (refValue instanceof IData[]);
					boolean valueArray =  (value instanceof IData[]);
					
					if((refValueArray && valueArray) || ( !refValueArray && !valueArray) ){
						//already handled with the same shape, skip it
						continue;
					}
				}else{
					refMap.put(name, value);
				}
				
				// Recurses with parentKeys rather than keys, since the nested fields' own paths
				// supply the remaining segments.
				parseFieldsRef(parentKeys, currentRecord.getFields(), listMap);
			}else if(currentField instanceof NSField){
			
				value = getFieldType(currentField);
				//if current value is null and the field starts with @ then it must be an attribute
				if(value == null && currentField.getName().startsWith("@")){
					
					Object map = listMap.get(ATTRIBUTES);
					if(map == null){
						map = new HashMap<String, Set<String>>();
						listMap.put(ATTRIBUTES, map);
					}
				
					if(map instanceof Map){
						
						//create the parent key
						List<String> parentKey = new ArrayList<String>();
						// Everything but the final segment, including the inherited prefix, names
						// the owner of the attribute.
						parentKey = keys.subList(0, keys.size()-1);
						
						//Get the actually attribute fieldname
						String attribute = keys.get(keys.size()-1);
						if(attribute != null && attribute.length() > 2){
							attribute = attribute.substring(2);
						}
						
						//Get current attribute list
						if(parentKey != null){
							Set<String> attributeList = ((Map<String, Set<String>>)map).get(createEFormKey(parentKey.toArray()));
							if(attributeList == null){
								attributeList = new HashSet<String>();
								((Map<String, Set<String>>)map).put(createEFormKey(parentKey.toArray()), attributeList);
								
							}
							//Add attribute to set of current attributes
							attributeList.add(attribute);
						}
					}
				}
			}
			
			// References were stored before their recursion, so they are excluded to avoid a
			// second put.
			if(key != null  && value != null && !(currentField instanceof NSRecordRef)){
				listMap.put(key, value);
			}
		}
	}
	
	/**
	 * Placeholder by shape: scalar record or reference gives an empty IData, and array or table
	 * gives an empty String[], IData[] or Object[] for string, record or object fields. Every
	 * other combination gives null, which callers treat as "no entry".
	 */
	private static Object getFieldType(NSField currentField){
		int dimension = currentField.getDimensions();
		int type = currentField.getType();
		
		Object returnType = null;
		
		switch (dimension) {
			// Scalar
			case NSField.DIM_SCALAR :{
					switch(type){
						// Complex type element.
						case NSField.FIELD_RECORD:
						case NSField.FIELD_RECORDREF:{
							returnType = IDataFactory.create();
							break;
						}
					}
					break;
			}
			// List of scalars
			case NSField.DIM_ARRAY :
			
			// Table of scalars
			case NSField.DIM_TABLE :{
				// Arrays and tables share this mapping because the array case falls through to the
				// table case.
				switch(type){
					case NSField.FIELD_STRING :{
						returnType = new String[]{};
						break;
					}
					case NSField.FIELD_RECORD :{
						returnType = new IData[]{};
						break;
					}
					case NSField.FIELD_OBJECT :{
						returnType = new Object[]{};
						break;
					}
					case NSField.FIELD_RECORDREF :{
						returnType = new IData[]{};	
						break;
					}
				}
				break;
			}
		}
		
		return returnType;
	}
	
}
