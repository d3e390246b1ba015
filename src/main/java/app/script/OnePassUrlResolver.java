package app.script;

import android.content.Context;

import app.base.BaseActivity;
import app.state.PocSession;
import app.util2.DebugLog;
import app.util2.StringUtils;

import java.util.HashMap;
import java.util.StringTokenizer;

public class OnePassUrlResolver extends BaseActivity {
	private static String tmpUrl = "";
	private static HashMap<String, String> tmpParam = new HashMap<String, String>();
	private static PocSession session = null;

	public static String getOnePassDestinationOut(Context context, String strUrl) {
		String strReturn = "";
		DebugLog.logInfo("OnePass", "url = " + strUrl);

		session = PocSession.getInstance();
		session.onePassMembership = "";
		session.onePassDataplus = "";
		session.onePassVip = "";
		session.onePassChocolate = "";
		session.onePassMypage = "";
		tmpParam.clear();

		if (strUrl == null || "".equals(strUrl))
			return strReturn;

		if (-1 == strUrl.indexOf("ytonepass://goOnePass:")) {
			strUrl = strUrl.replace("ytonepass://goOnePass", "ytonepass://goOnePass:");
		}

		if (strUrl.startsWith("ytonepass://")) {
			strUrl = strUrl.substring("ytonepass://".length());
			DebugLog.logInfo("OnePass", "scriptUrl = " + strUrl);

			String cmd = "";
			StringTokenizer st = new StringTokenizer(strUrl, ":");
			if (st.hasMoreTokens()) {
				cmd = st.nextToken();
				DebugLog.logInfo("OnePass", "functionName = " + cmd);
			}

			if (cmd.equalsIgnoreCase("goonepass")) {
				String strUrlValueTmp = "";
				tmpUrl = strUrlValueTmp;

				// relative paths are resolved against the mobile web domain
				if (st.hasMoreTokens()) {
					// nextToken("") returns the rest of the string starting at the ':' that ended
					// the command token, so substring(1) drops that colon. For example, ":/a"
					// becomes "/a", which then gets the origin prepended.
					strUrlValueTmp = st.nextToken("").substring(1);
					tmpUrl = strUrlValueTmp;
					if (!StringUtils.isEmpty(strUrlValueTmp)) {
						if (!strUrlValueTmp.startsWith("http"))
							strUrlValueTmp = "https://m.mobile-web.example:9443" + strUrlValueTmp; 

					}
					DebugLog.logInfo("OnePass", "URL = " + strUrlValueTmp);
				}

				if(!"".equals(tmpUrl))
					strReturn = strUrlValueTmp;
				else
					strReturn = "";
			} else {
				strReturn = "";
			}
	
			tmpUrl = "";
		}
		DebugLog.logInfo("OnePass", "final ret = " + strReturn);
		return strReturn;
	}
}
