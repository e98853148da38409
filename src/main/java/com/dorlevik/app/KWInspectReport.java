/*
 * Builds an XML defect report for one project and build on a code-review server, in two stages.
 * main reads paired command-line options and a login token from the user's home directory.
 * getExpBuildInfo then asks the server's builds API which build to use, and derives that build's
 * time window and the project's on-disk name through the kwadmin tool. getBasicDefectInfo turns
 * each non-blank line of the search response into a problem element in an intermediate file, named
 * as the output file plus ".basic.xml". When a projects root is given, getExtraDefectInfo reopens
 * that file, adds line, column, citing history and trace from a Lucene index and a MySQL database,
 * and writes the final file; otherwise the intermediate file is simply renamed.
 */
package com.dorlevik.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.nio.file.FileSystems;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Holds only static methods; no state is shared between calls except what main passes along as
 * arguments and the ExpBuildInfo it builds.
 */
public class KWInspectReport {

	/**
	 * Runs the whole report as a chain in which each step depends on the one before. It loads the
	 * token, resolves the build, writes the basic file, and then optionally enriches it. Most
	 * failures print a message and return without an error exit code.
	 */
	public static void main(String[] args) throws IllegalArgumentException, IOException, DocumentException, InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, JSONException, ParseException {
		Map<String, String> argMap = new HashMap<String, String>();
		// Arguments are taken strictly in pairs, key then value. For example,
		// ["--project","demo","--mode","debug"] yields two entries. A trailing unpaired token is
		// dropped, and a repeated key keeps its last value.
		for(int i=0;i<args.length/2;i++){
			argMap.put(args[i*2], args[i*2+1]);
		}
		
		
		String projectName = argMap.containsKey("--project") ? argMap.get("--project") : null;
		String mode = argMap.containsKey("--mode") ? argMap.get("--mode") : ""; //mode: debug or empty
		// --project is the only required option; every other option falls back to the default on
		// its line or to null.
		if(projectName == null){
			System.out.println("Parameters error. See command format help.");
			showHelp();
			return;
		}
		String buildName = argMap.containsKey("--build") ? argMap.get("--build") : null;
		String outputXmlFile = argMap.containsKey("--outputXmlFile") ? argMap.get("--outputXmlFile") : projectName+"_report.xml";
		String projects_root = argMap.containsKey("--projects_root") ? argMap.get("--projects_root") : null;
		String dbHost = argMap.containsKey("--dbHost") ? argMap.get("--dbHost") : "localhost";
		String dbPort = argMap.containsKey("--dbPort") ? argMap.get("--dbPort") : "3306";
		String klocworkPort = argMap.containsKey("--klocworkPort") ? argMap.get("--klocworkPort") : null;
		String dbPassword = argMap.containsKey("--dbPassword") ? argMap.get("--dbPassword") : "";
		String strQuery = argMap.containsKey("--query") ? argMap.get("--query") : "status:Fix,Analyze state:New,Existing";
		String userHome = System.getProperty("user.home");
		userHome = userHome.replace("\\", "/");
		// kwauth leaves this file behind. Each of its lines is expected to hold
		// host;port;user;token separated by semicolons.
		File loginTokenFile = new File(userHome+"/.klocwork/ltoken");
		if(mode.equals("debug")){
			System.out.println("UserHome:"+userHome);
			System.out.println(loginTokenFile.getAbsolutePath());
		}
		if(!loginTokenFile.exists()){
			System.out.println("Please run 'kwauth' under the command line before running the kwinspectreport application.");
			return;
		}
		FileReader fr = new FileReader(loginTokenFile);
		BufferedReader br = new BufferedReader(fr);
		String strToken;
		String kwHost = null; 
		String kwPort = null;
		String kwUser = null;
		String kwToken = null;
		while ((strToken=br.readLine())!= null) {
			String[] strArray = strToken.split(";");
			// kwPort is assigned before the port filter, so when no line matches --klocworkPort it
			// still holds the last line's port. kwHost stays null in that case, which sends the
			// run into the check below.
			kwPort = strArray[1];
			// Without --klocworkPort, the first line of the file is used. With it, the first line
			// whose port equals it is used.
			if(klocworkPort != null && !kwPort.equals(klocworkPort)){
				continue;
			}
			kwHost = strArray[0];
			kwUser = strArray[2];
			kwToken = strArray[3];
			// Quotes are stripped because the token is pasted raw into request URLs.
			kwToken = kwToken.replaceAll("\"", "");
			break;
		}
		br.close();
		fr.close();
		
		if(kwHost == null || kwPort == null || kwUser == null || kwToken == null){
			System.out.println("Please run 'kwauth' under the command line before running the kwinspectreport application.");
			return;
		}
		
		// The user name is concatenated into the URL without encoding, so spaces are escaped by
		// hand here.
		kwUser = kwUser.replaceAll(" ", "%20");
		ExpBuildInfo expBuildInfo = getExpBuildInfo(projectName, buildName, kwHost, kwPort, kwUser, kwToken, mode);
		if(expBuildInfo == null){
			System.out.println("The project has no build named "+buildName+".");
			return;
		}
		// With no --build, the name of the newest build chosen by getExpBuildInfo is used, so the
		// search query always carries a build filter.
		if(buildName == null){
			buildName = expBuildInfo.getBuildName();
		}
		String xmlBasicReportFile = outputXmlFile+".basic.xml";
		System.out.println("Begin to extract basic defect info...");
		int result = getBasicDefectInfo(projectName, buildName, kwHost, kwPort, xmlBasicReportFile, kwUser, kwToken, strQuery, mode);
		if(-1 == result){
			System.out.println("Extract basic info error. Please check the web api url format.");
			return;
		}
		System.out.println("Extract basic defect info end.");
		
		if(projects_root == null){
			//Without the projects root, the line and trace information is skipped.
			File basicReport = new File(xmlBasicReportFile);
			File finalReport = new File(outputXmlFile);
			// The old output is deleted first so that an existing file does not stop renameTo.
			if(finalReport.exists()){
				finalReport.delete();
			}
			basicReport.renameTo(finalReport);
			return;
		}
		System.out.println("Begin to extract extra defect info...");
		String indexFolderName = expBuildInfo.getOrgProjectName();
		// The index folder name is derived the same way as the database names: "my-app.v2" becomes
		// "my_app_v2", which gives <projects_root>/lucene_index/my_app_v2.
		indexFolderName = indexFolderName.replaceAll("\\.", "_");
		indexFolderName = indexFolderName.replaceAll("-", "_");
		String indexDir = projects_root+"/lucene_index/"+indexFolderName;
		//Fall back to the index directory with the suffix number
		File indexFile = new File(indexDir);
		if(!indexFile.exists()){
			// The suffixed path, for example my_app_v21, is used without checking that it exists;
			// opening the index will fail there instead.
			indexDir = indexDir+"1";
		}
		result = getExtraDefectInfo(indexDir, xmlBasicReportFile, projectName, outputXmlFile, dbHost, dbPort, dbPassword, expBuildInfo, mode);
		// On 0 the intermediate file is removed. On -1 (database unreachable) or -2 (final write
		// failed) it is kept, and only -1 prints a message.
		if(result == 0){
			System.out.println("Extract extra defect info end.");
			File basicReport = new File(xmlBasicReportFile);
			basicReport.delete();
		}else if(result == -1){
			System.out.println("Can't connect to the database, please confirm if the database host and database password are correct.");
		}
	}

	/**
	 * Returns -1 when any response line fails JSON parsing, and no file is written then, or when
	 * writing the file fails. Returns 0 otherwise, even when the query matched nothing.
	 */
	public static int getBasicDefectInfo(String projectName, String buildName, String klocworkHost, String klocworkPort, String xmlReportFile, String klocworkUser, String klocworkToken, String strQuery, String mode) throws IOException {
		// The build filter is appended to the user's query. The default query becomes
		// "status:Fix,Analyze state:New,Existing build:b1" for build b1. The whole string is then
		// URL-encoded as UTF-8.
		strQuery = strQuery.length()==0 ? "build:"+buildName : strQuery+" build:"+buildName;
		strQuery = URLEncoder.encode(strQuery, "utf8");
		StringBuilder strBuilderUrl = new StringBuilder("http://").append(klocworkHost).append(":").append(klocworkPort).append("/review/api?project=")
				.append(projectName).append("&user=").append(klocworkUser).append("&action=search&ltoken=").append(klocworkToken).append("&query=").append(strQuery);
		String strUrl = strBuilderUrl.toString();
		// The token is masked only in the printed URL; the request itself still sends it.
		String logUrl = klocworkToken.isEmpty() ? strUrl : strUrl.replace(klocworkToken, "****");
		System.out.println("report url: "+logUrl);
		
		HttpClient httpclient  = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(strUrl);
		
		HttpResponse response = httpclient.execute(httppost);
		HttpEntity entity = response.getEntity();
		
		String responseString = EntityUtils.toString(entity);
		if(mode.equals("debug")){
			if(responseString.length() == 0 ){
				responseString = "There's no defect that satisfy the search criteria.";
			}
			System.out.println(responseString);
		}
		// The API answers with one JSON object per line. An empty body trims to "", and split
		// returns a single empty string that the blank check below skips, so an empty errorList is
		// written.
		String reportStrArray[] = responseString.trim().split("\n");
		int size = reportStrArray.length; 
		
		Document document = DocumentHelper.createDocument();
		Element elErrorList = document.addElement("errorList");
		elErrorList.addNamespace("kw","http://www.klocwork.com/inForce/report/1.0");
		elErrorList.addAttribute("version", "11");
		/**
		Attributes of each defect line:
		----------------------------
			id
			file
			method
			code
			message
			status
			severity
			severityCode
			dateOriginated
			url
			owner
			state
		**/
		
		try{
		for(int i=0;i<size;i++){
			if(!"".equals(reportStrArray[i].trim())){
			    // Any missing key or non-JSON line throws JSONException, which leaves the loop at
			    // once through the catch below.
			    JSONObject defectJSON = new JSONObject(reportStrArray[i]);
			    Element elProblem = elErrorList.addElement("problem");
				Element elProblemId = elProblem.addElement("problemID");
				elProblemId.setText(Integer.toString(defectJSON.getInt("id")));
				Element elFile = elProblem.addElement("file");
				elFile.setText(defectJSON.getString("file"));
				
				Element elMethod = elProblem.addElement("method");
				elMethod.setText(defectJSON.getString("method"));
				
				Element elLine = elProblem.addElement("line");
				// Line and column start at 0 and are overwritten by getExtraDefectInfo only when
				// the Lucene index has a hit for this id. Without a projects root they stay 0.
				elLine.setText(Integer.toString(0));
				Element elColumn = elProblem.addElement("column");
				elColumn.setText(Integer.toString(0));
				Element elCode = elProblem.addElement("code");
				elCode.setText(defectJSON.getString("code"));
				Element elMessage = elProblem.addElement("message");
				elMessage.setText(defectJSON.getString("message"));
				Element elAnchor = elProblem.addElement("anchor");
				elAnchor.setText("1234567890");
				Element elPrefix = elProblem.addElement("prefix");
				elPrefix.setText("");
				Element elPostfix = elProblem.addElement("postfix");
				elPostfix.setText("");
				Element elStatus = elProblem.addElement("citingStatus");
				elStatus.setText(defectJSON.getString("status"));
				Element elState = elProblem.addElement("state");
				elState.setText(defectJSON.getString("state"));
				Element elOwner = elProblem.addElement("owner");
				elOwner.setText(defectJSON.getString("owner"));
				Element elSeverity = elProblem.addElement("severity");
				elSeverity.setText(defectJSON.getString("severity"));
				Element elSeveritylevel = elProblem.addElement("severitylevel");
				int severitylevel = defectJSON.getInt("severityCode");
				elSeveritylevel.setText(Integer.toString(severitylevel));
				Element elDisplayAs = elProblem.addElement("displayAs");
				// severityCode below 3 is shown as Error, anything else as Warning: code 1 gives
				// Error, code 3 or 4 gives Warning.
				if(severitylevel<3){
					elDisplayAs.setText("Error");
				}else{
					elDisplayAs.setText("Warning");
				}
				Element elDateOriginated = elProblem.addElement("dateOriginated");
				elDateOriginated.setText(Long.toString(defectJSON.getLong("dateOriginated")));
				Element elUrl = elProblem.addElement("url");
				elUrl.setText(defectJSON.getString("url"));		
			}	
		}
		}catch(JSONException e){
			e.printStackTrace();
			return -1;
		}
		
		
		// The file is created only after every line has parsed, so a parse failure leaves no
		// partial file.
		FileOutputStream fos = new FileOutputStream(new File(xmlReportFile));
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setIndent("\t");
		
		try 
		{ 
			StandaloneXMLWriter output = new StandaloneXMLWriter(fos, format); 
			output.write(document); 
			fos.close(); 
			output.close(); 
		} 
		catch(UnsupportedEncodingException ue){ 
			ue.printStackTrace(); 
			fos.close(); 
			return -1;
		} 
		catch (IOException e){ 
			e.printStackTrace(); 
			fos.close(); 
			return -1;
		}
		
		return 0;
		
	}

	/**
	 * Lists the project's builds and picks one: the named build, or the newest when buildName is
	 * null. It returns null when the name is not found. Before that check it also runs kwadmin to
	 * find the project's directory name. Some empty-data cases end the JVM through System.exit
	 * instead of returning.
	 */
	public static ExpBuildInfo getExpBuildInfo(String projectName, String buildName, String klocworkHost, String klocworkPort, String klocworkUser, String klocworkToken, String mode) throws MalformedURLException, IOException, ClientProtocolException, ParseException, JSONException {
		ExpBuildInfo expBuildInfo = new ExpBuildInfo();
		
		StringBuilder strBuilderUrl = new StringBuilder("http://").append(klocworkHost).append(":").append(klocworkPort).append("/review/api?project=")
				.append(projectName).append("&user=").append(klocworkUser).append("&action=builds&ltoken=").append(klocworkToken); 
		String strUrl = strBuilderUrl.toString();

		HttpClient httpclient  = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(strUrl);
		
		HttpResponse response = httpclient.execute(httppost);
		HttpEntity entity = response.getEntity();
		
		String responseString = EntityUtils.toString(entity);
		if(mode.equals("debug")){
			System.out.println(responseString);
		}
		//If the result is empty, that is the project has no build yet.
		String[] buildsStr = responseString.split("\n");
		List<JSONObject> builds = new ArrayList<JSONObject>();
		
		int index=0;
		
		int expBuildIndex = -1;
		/**
		 * The builds are sorted by date.
		 * The first element is the latest build. 
		 */
		
		int size = buildsStr.length;   //the output from get builds command
		if(mode.equals("debug")){
			System.out.println("the output from get builds command: size="+size+";  buildsStr[0]:"+buildsStr[0]);
		}
		if(size==0){
			System.out.println("There is no build data for project: "+projectName);
			System.exit(0);
		}
		for(index = 0;index<size;index++){
			String buildStr = buildsStr[index];
			if(mode.equals("debug")){
				System.out.println("buildStr="+buildStr);
			}
			//buildStr format: {"id":1,"name":"demosthenes_0","date":1423579158427,"code":"analysis"}
			if(buildStr.length()==0 || buildStr == null || buildStr.contains("No such project")){
				System.out.println("There is no build data in the project: "+projectName);
				System.exit(0);
			}
			JSONObject build = new JSONObject(buildsStr[index]);
			if(buildName != null){
				// If several builds share the name, the last matching index wins.
				if(buildName.equals(build.getString("name"))){
					expBuildIndex = index;
				}	
			}
			builds.add(build);
		}
		
		// Index 0 is the newest build, per the ordering noted above.
		if(buildName==null){
			expBuildIndex = 0;
		}
		
		String orgProjectName = projectName;
		//get original project name
		String strCmd = new StringBuilder("kwadmin --url http://").append(klocworkHost).append(":").append(klocworkPort).append(" get-project-properties ").append(projectName).toString();
		try {
			Process p = Runtime.getRuntime().exec(strCmd);
			InputStream fis = p.getInputStream();
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);
			String line;
			while((line=br.readLine())!=null){
				if(mode.equals("debug")){
					System.out.println("......."+line);
				}
				// The project's directory name is the last path segment of config_dir after
				// "/rules" is removed. For "config_dir=C:\work\demo_proj\rules", the backslashes
				// become slashes, the rules suffix goes, and "demo_proj" is kept.
				if(line.matches("^config_dir=.*")){
					line = line.replaceAll("\\\\", "/");
					line = line.replaceAll("/rules", "");
					orgProjectName = line.substring(line.lastIndexOf("/")+1, line.length());
					if(mode.equals("debug")){
						System.out.println("find config_dir...");
						System.out.println("Orignal project name :"+orgProjectName);
					}
				}
			}
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// The window runs from this build's date up to the next newer build's date. Builds dated
		// [300, 200, 100] with index 1 chosen give min 200 and max 300.
		if(expBuildIndex > 0){
			expBuildInfo.setId(builds.get(expBuildIndex).getInt("id"));
			expBuildInfo.setBuildId(orgProjectName+"_build_"+builds.get(expBuildIndex).getInt("id"));
			expBuildInfo.setBuildName(builds.get(expBuildIndex).getString("name"));
			expBuildInfo.setBuildTimeMin(builds.get(expBuildIndex).getLong("date"));
			// Reading index-1 is valid only because this branch requires an index above 0.
			expBuildInfo.setBuildTimeMax(builds.get(expBuildIndex-1).getLong("date"));
			expBuildInfo.setBuildTime(builds.get(expBuildIndex).getLong("date"));
		}else if(expBuildIndex == 0){
			expBuildInfo.setId(builds.get(expBuildIndex).getInt("id"));
			expBuildInfo.setBuildId(orgProjectName+"_build_"+builds.get(expBuildIndex).getInt("id"));
			expBuildInfo.setBuildName(builds.get(expBuildIndex).getString("name"));
			expBuildInfo.setBuildTimeMin(builds.get(expBuildIndex).getLong("date"));
			// The newest build has no later build to bound it, so the same constant that
			// searchById uses for its last fallback serves as the upper bound.
			expBuildInfo.setBuildTimeMax(5000000000000L);
			expBuildInfo.setBuildTime(builds.get(expBuildIndex).getLong("date"));
		}
		
		if(expBuildIndex==-1){
			return null;
		}
		
		// LatestBuildId always refers to element 0, even when an older build was chosen.
		expBuildInfo.setLatestBuildId(orgProjectName+"_build_"+builds.get(0).getInt("id"));
		expBuildInfo.setOrgProjectName(orgProjectName);
		return expBuildInfo;
	}

	/**
	 * Reopens the basic report and fills in each problem from the Lucene index at indexDir, using
	 * the time window from expBuildInfo. Trace file ids are resolved through the shared MySQL
	 * database. It returns -1 when that database connection fails, before anything is read; -2
	 * when the final file cannot be written; and 0 otherwise. Other exceptions, including SQL
	 * errors from getFileName, propagate to main.
	 */
	public static int getExtraDefectInfo(String indexDir, String inputXmlFile, String projectName, String outputXmlFile, String dbHost, String dbPort, String dbPassword, ExpBuildInfo expBuildInfo, String mode) throws InstantiationException, IllegalAccessException, ClassNotFoundException, DocumentException, IOException, CorruptIndexException, SQLException {
		String buildId = expBuildInfo.getBuildId();
		long datetimeMin = expBuildInfo.getBuildTimeMin();
		long datetimeMax = expBuildInfo.getBuildTimeMax();
		
		String DriverName="org.gjt.mm.mysql.Driver";	
		//buildId is the original project name with the "_build_" suffix.
		String build_DatabaseName = buildId.replaceAll("\\.", "_");
		build_DatabaseName = build_DatabaseName.replaceAll("-","_");
		String dbURL="jdbc:mysql://"+dbHost+":"+dbPort+"/"+build_DatabaseName.toLowerCase();
		String dbUser = "kw";
		// The driver class is loaded and instantiated by name, so the MySQL connector must be on
		// the classpath or ClassNotFoundException is thrown.
		Class.forName(DriverName).newInstance();
		
		// The database name is derived like the index folder and then lowercased: "My-App.v2"
		// gives "my_app_v2__shared". The connection uses the fixed user "kw".
		String shared_DatabaseName = expBuildInfo.getOrgProjectName()+"__shared";
		
		shared_DatabaseName = shared_DatabaseName.replaceAll("\\.","_");
		shared_DatabaseName = shared_DatabaseName.replaceAll("-","_");
		dbURL="jdbc:mysql://"+dbHost+":"+dbPort+"/"+shared_DatabaseName.toLowerCase();
		Connection conn_shared;
		try {
			conn_shared = DriverManager.getConnection(dbURL, dbUser, dbPassword);
		} catch (SQLException e) {
			return -1;
		}
		
		SAXReader saxReader = new SAXReader();
		try {
			// This makes the parser reject any input that contains a DOCTYPE. If the parser does
			// not support the feature, the error is only printed and parsing goes ahead.
			saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		Document document = saxReader.read(inputXmlFile);
		Element root = document.getRootElement();
		Directory dir = FSDirectory.open(FileSystems.getDefault().getPath(indexDir));

		IndexReader indexReader = DirectoryReader.open(dir);
		IndexSearcher is = new IndexSearcher(indexReader);
		
		// Each child of errorList is taken to be a problem element with problemID, line and column
		// children, as getBasicDefectInfo writes them.
		for (Iterator<Element> it = root.elementIterator(); it.hasNext();) {
			Element problem = it.next();
			Element idElement = problem.element("problemID");
			Element lineElement = problem.element("line");
			Element columnElement = problem.element("column");
			// A comment element is added to every problem, even one with no index hit, so such
			// problems end up with an empty comment.
			Element commentElement = problem.addElement("comment");
			if(mode.equals("debug")){
				System.out.println("indexDir:"+indexDir);
				System.out.println("problemId:"+idElement.getText());
			}
			DefectInfo di = searchById(is, indexDir, idElement.getText(), datetimeMin, datetimeMax, mode);
			if(di == null){
				if(mode.equals("debug")){
					//If di is null, there is something wrong with its lucene data.
					System.out.println("problemId:"+idElement.getText()+"::Can not find its extra information in lucene index.");
				}
				continue;
			}
			lineElement.setText(di.getLine());
			columnElement.setText(di.getColumn());
			commentElement.setText(di.getCiting());
			
			//write trace info to output xml file : begin
			String trace = di.getTrace();
			// The index may store the trace as the text "null" as well as omit it, so both cases
			// skip trace output.
			if(trace == null || trace.equals("null")){ 
				continue;
			}
			try {
				JSONObject  jsonTrace = new JSONObject(trace);
				
				// The trace element is attached before the blocks are parsed, so a JSONException
				// part way through leaves a partial trace and moves on to the next problem.
				Element elTrace = problem.addElement("trace");
				
				JSONArray jsonTraceBlocks = jsonTrace.getJSONArray("traceBlocks");
				for(int i=0;i<jsonTraceBlocks.length();i++){
					JSONObject jsonTraceBlock = (JSONObject) jsonTraceBlocks.get(i);
					
					int traceId = jsonTraceBlock.getInt("id");
					int traceFile = jsonTraceBlock.getInt("fileId");
					// fileId is a ueid in the shared database's entity table; an unknown id comes
					// back as null.
					String fileName = getFileName(conn_shared, traceFile);
					String traceMethod = jsonTraceBlock.getString("method");
					
					Element elTraceBlock = elTrace.addElement("traceBlock"); 
					elTraceBlock.addAttribute("id", Integer.toString(traceId));
					elTraceBlock.addAttribute("file", fileName);
					elTraceBlock.addAttribute("method", traceMethod);
					JSONArray jsonTraceLines = jsonTraceBlock.getJSONArray("lines");
					
					for(int j=0;j<jsonTraceLines.length();j++){
						JSONObject jsonTraceLine = (JSONObject) jsonTraceLines.get(j);
						
						int traceLine = jsonTraceLine.getInt("line");
						int traceRefId = -1;
						String traceRefMethod = null;
						if(jsonTraceLine.has("refId")){
							traceRefId = jsonTraceLine.getInt("refId");
						}
						if(jsonTraceLine.has("method")){
							traceRefMethod = jsonTraceLine.getString("method");
						}
						String traceText = jsonTraceLine.getString("text");
						// Any type other than EVENT is written as C.
						String traceType = jsonTraceLine.getString("type").equals("EVENT") ? "E" : "C";
						
						
						Element elTraceLine = elTraceBlock.addElement("traceLine");
						elTraceLine.addAttribute("line", Integer.toString(traceLine));
						elTraceLine.addAttribute("text", traceText);
						elTraceLine.addAttribute("type", traceType);
						// refId and method are optional in the JSON, so those attributes appear
						// only when a value is present; -1 marks a missing refId.
						if(traceRefId != -1){
							elTraceLine.addAttribute("refId", Integer.toString(traceRefId));
						}
						if(traceRefMethod != null && !traceRefMethod.isEmpty()){
							elTraceLine.addAttribute("method", traceRefMethod);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			//write trace info to output xml file : end
		}
		// The index and the database are closed before writing, so they are not left open if the
		// write fails. Exceptions thrown inside the loop skip these closes.
		indexReader.close();
		dir.close();
		conn_shared.close();
		
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");
		FileOutputStream fos = new FileOutputStream(outputXmlFile);
		try { 
			XMLWriter writer = new XMLWriter(fos,format);
			writer.write(document);
			writer.close();
			fos.close(); 
		} 
		catch(UnsupportedEncodingException ue){ 
			ue.printStackTrace(); 
			fos.close(); 
			return -2;
		} 
		catch (IOException e){ 
			e.printStackTrace(); 
			fos.close(); 
			return -2;
		}
		return 0;
	}
	
	/**
	 * Prints usage text only; main calls it when --project is missing.
	 */
	private static void showHelp() {
		System.out.println("Usage: java -jar KWInspectReport.jar --project <ProjectName> --build <BuildName> --query <query string> --projects_root <projects_root> --outputXmlFile <outputXmlFile> --dbHost <DB Host> --dbPort <DB Port> --dbPassword <DB password>");
		System.out.println("--project:       (required)Klocwork project_name");
		System.out.println("--build:         (optional)The Klocwork build name. Default is the latest build.");
		System.out.println("--query:         (optional)The query filter string used to search qualified defects, such as \"build:demosthenes_0 code:FMM.MUST,NPD\".Default is Fix, Analyze and New, Existing defects.");
		System.out.println("--projects_root: (optional)If need to extract line and trace info, this parameter is required.");
		System.out.println("--outputXmlFile: (optional)The output xml report file. Default is <project>_report.xml");
		System.out.println("--klocworkPort:  (optional)The kw klocwork port.");
		System.out.println("--dbHost:        (optional)The kw database host. Default is localhost.");
		System.out.println("--dbPort:        (optional)The kw database port. Default is 3306.");
		System.out.println("--dbPassword:    (optional)The password of kw database, default is null."); 
	}
	
	/**
	 * Finds the index entry for a defect id in three passes, each tried only when the previous one
	 * found nothing. The passes are start_time inside the window, end_time inside the window, and
	 * end_time equal to the fixed upper constant. Only the top-scoring hit supplies line, column
	 * and trace. All citing entries for that id are then joined into a single string.
	 */
	public static DefectInfo searchById(IndexSearcher is, String indexDir, String id, long datetimeMin, long datetimeMax, String mode) throws IOException {
		
		//Querying occurring DateTime based on starting inspect
		TopDocs defect_hits = search_defect_in_lucene(is, id, datetimeMin, datetimeMax, "start_time", mode);
		if(defect_hits.totalHits == 0){
			//Querying occurring DateTime based on ending inspect
			defect_hits = search_defect_in_lucene(is, id, datetimeMin, datetimeMax, "end_time", mode);
		}
		if(defect_hits.totalHits == 0){
			//Fall back to defects whose end time is the open-ended maximum
			defect_hits = search_defect_in_lucene(is, id, 5000000000000L, 5000000000000L, "end_time", mode);
		}
		if(defect_hits.totalHits==0){
			if(mode.equals("debug")){
				System.out.println("problemId:"+id+"::hits nothing.");
			}
			return null;
		}
		DefectInfo di = new DefectInfo();

		for (ScoreDoc scoreDocDefect : defect_hits.scoreDocs) {
			org.apache.lucene.document.Document defectDoc = is.doc(scoreDocDefect.doc);
			// id is replaced by the stored value so that the citing search uses the id exactly as
			// the index holds it.
			id = defectDoc.get("id");
			String line = defectDoc.get("line");
			String column = defectDoc.get("column");
			String trace = defectDoc.get("trace");
			di.setLine(line);
			di.setColumn(column);
			di.setTrace(trace);
			break;
		}
		TopDocs citing_hits = search_citing_in_lucene(is, id);
		String strCiting = "";
		for (ScoreDoc scoreDocCiting : citing_hits.scoreDocs) {
			org.apache.lucene.document.Document citingDoc = is.doc(scoreDocCiting.doc);
			String citedBy = citingDoc.get("cited_by");
			String comment = citingDoc.get("comment");
			String strStatusId = citingDoc.get("status_id");
			String status = "";
			int statusId = 0;
			// Without status_id, statusId stays 0 and the entry uses the plain form with no status
			// change.
			if(strStatusId!=null){
				statusId = Integer.valueOf(citingDoc.get("status_id"));
			status = getStatus(statusId);
			}
			// citing_time must be present and numeric; otherwise Long.valueOf throws
			// NumberFormatException and the whole run stops.
			long lngCitingTime = Long.valueOf(citingDoc.get("citing_time"));
			Date citingTime = new Date();
			citingTime.setTime(lngCitingTime);
			// The time is formatted in the JVM's default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String strCitingTime = sdf.format(citingTime);
			if(statusId > 0){
				// Entries are concatenated in hit order with no separator. For example,
				// "[<time>:user1 changed the status to Fix:done]" is followed directly by
				// "[<time>:user2:checked]".
				strCiting = strCiting+"["+strCitingTime+":"+citedBy+" changed the status to "+status+":"+comment+"]";
			}else{
			strCiting = strCiting+"["+strCitingTime+":"+citedBy+":"+comment+"]";
			}
		}
		
		di.setCiting(strCiting);
		return di;
	}
	
	/**
	 * Maps status ids 1 to 8 to their names. Any other value, including 0 or a negative one, falls
	 * back to "Analyze".
	 */
	public static String getStatus(int statusId){
		String status;
		switch(statusId){
		case 1:
			status = "Analyze";
			break;
		case 2:
			status = "Ignore";
			break;
		case 3:
			status =  "Not a Problem";
			break;
		case 4:
			status = "Fix";
			break;
		case 5:
			status = "Fix in Next Release";
			break;
		case 6:
			status = "Fix in Later Release";
			break;
		case 7:
			status = "Defer";
			break;
		case 8:
			status = "Filter";
			break;
		default:
			status = "Analyze";
			break;
		}
		return status;
	}
	
	/**
	 * Both clauses are MUST, so a hit needs an id exactly equal to id_value and a compareField
	 * value inside [datetimeMin, datetimeMax], both bounds included. A non-numeric id throws
	 * NumberFormatException.
	 */
	public static TopDocs search_defect_in_lucene(IndexSearcher is, String id, long datetimeMin, long datetimeMax, String compareField, String mode) throws NumberFormatException, IOException{
		int id_value = Integer.parseInt(id);
		if(mode.equals("debug")){
			System.out.println("id:"+id+";  id_value:"+id_value);
		}
		NumericRangeQuery query_term_id = NumericRangeQuery.newIntRange("id", id_value, id_value, true, true);
		if(mode.equals("debug")){
			System.out.println("datetimeMin:"+datetimeMin+";  datetimeMax:"+datetimeMax);
		}
		NumericRangeQuery query_term_time = NumericRangeQuery.newLongRange(compareField, datetimeMin, datetimeMax, true, true);
		BooleanQuery query = new BooleanQuery();
		query.add(query_term_id, BooleanClause.Occur.MUST);
		query.add(query_term_time, BooleanClause.Occur.MUST);
		// Integer.MAX_VALUE asks for every matching document; searchById uses only the first of
		// them.
		TopDocs hits = is.search(query, Integer.MAX_VALUE);
		return hits;
	}
	
	/**
	 * Matches documents whose doc_type term is exactly "citing" and whose numeric id equals the
	 * given one, with no time filter.
	 */
	public static TopDocs search_citing_in_lucene(IndexSearcher is, String id) throws NumberFormatException, IOException{
		int id_value = Integer.parseInt(id);
		Term term_kind = new Term("doc_type","citing");
		NumericRangeQuery query_term_id = NumericRangeQuery.newIntRange("id", id_value, id_value, true, true);
		TermQuery query_term_kind = new TermQuery(term_kind);
		BooleanQuery query = new BooleanQuery();
		query.add(query_term_id, BooleanClause.Occur.MUST);
		query.add(query_term_kind, BooleanClause.Occur.MUST);
		TopDocs hits = is.search(query, Integer.MAX_VALUE);
		return hits;
	}
	
	/**
	 * Returns the name in the first row for this ueid, or null when there is no row. fileId is an
	 * int, so the SQL text can only ever contain digits and a sign. The statement is closed in the
	 * finally block, and the result set is closed there as well as in the catch, whether the query
	 * succeeds or throws.
	 */
	public static String getFileName(Connection conn, int fileId) throws SQLException{
		String sql = "select name from entity where ueid="+fileId;
		Statement stmt = conn.createStatement();
		String fileName = "";
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery(sql);
		
			if(rs.next()){
				fileName = rs.getString("name");
			}else{
				fileName = null;
			}
		} catch (SQLException e) {
			if(rs!=null)
			rs.close();
			throw e;
		}finally{

			try {
				if(rs!=null)
				rs.close();
			} catch (SQLException e) {
				stmt.close();
			}
			stmt.close();
		}
		return fileName;
	}

}
