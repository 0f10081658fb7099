/*
 * A Tomcat valve that, when duplicate-login checking is on, ends a session that has been flagged
 * as superseded by a newer login. It answers such a request with a forward to a logout page, or
 * with a JSON error for Ajax calls, instead of passing it down the pipeline. After the request
 * runs, it re-sends the session cookie if the session's id changed. Whether or not the request
 * fails, the current session is handed to the configured manager to be saved.
 */
package zodiac.cluster;

import argo.common.util.StringUtil;
import argo.json.JSONException;
import argo.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.core.ApplicationSessionCookieConfig;
import org.apache.catalina.valves.ValveBase;

import zodiac.Logger;
import zodiac.data.TmData;

public class ZodiacValve extends ValveBase
{
	private ZodiacBaseManager manager;

	public void setManager(ZodiacBaseManager manager)
	{
		this.manager = manager;
	}

	public boolean dupCheck(Request request)
	{
		HttpSession session = request.getSession(false);
		if (session != null) {
			// The flag counts only if the attribute is a Byte equal to TmData.BEFORE. Invalidating
			// the session here means the rest of this request runs without it.
			Object status = session.getAttribute(Configure.getInstance().dup_status);
			if (status != null && (status instanceof Byte) && Byte.valueOf(status.toString()).byteValue() == TmData.BEFORE) {
				session.invalidate();
				return true;
			}
		}
		return false;
	}

	public boolean isAjax(Request request)
	{
		String header = request.getHeader("X-Requested-With");
		if ("XMLHttpRequest".equals(header))
			return true;
		return false;
	}

	@Override
	public void invoke(Request request, Response response) throws IOException, ServletException
	{
		try 
		{
			Configure config = Configure.getInstance();
			if (config.check_duplication_login) {
				String url = request.getRequestURI();
				String contextPath = request.getContextPath();

				// Strips the context path and the slash after it. For example, context "/app" and
				// URI "/app/login.do" give "login.do". A URI no longer than the context path is
				// left whole.
				if (contextPath.length() < url.length())
					url = url.substring(request.getContextPath().length() + 1);

				// Excluded URLs skip the check entirely. dupCheck invalidates the session as a
				// side effect. If neither a logout page nor a message fits the request type,
				// nothing is written and the next valve is not called.
				if (!config.dup_exp_url.contains(url) && dupCheck(request)) {
					boolean isAjax = isAjax(request);
					
					if(!isAjax && !StringUtil.isEmpty(config.dup_logout_page)) {
						request.getRequestDispatcher(config.dup_logout_page).forward(request, response);
					} else if(isAjax && !StringUtil.isEmpty(config.dup_logout_message)) {
						JSONObject json = new JSONObject();
						try {
							json.put("message", config.dup_logout_message);
							json.put("error", "DUP_LOGIN");
						} catch (JSONException e) {
						}
						response.setContentType("application/json");
						response.setCharacterEncoding("UTF-8");
						response.getWriter().print(json);
					}
				} else {
					getNext().invoke(request, response);
				}
			} else {
				getNext().invoke(request, response);
			}
			Session session = request.getSessionInternal(false);
			// The cast requires every session from this request to be a ZodiacSession.
			if (session != null && ((ZodiacSession) session).changeId) {
				Context context = request.getContext();
				boolean secure = request.isSecure();
				Cookie sessionCookie = ApplicationSessionCookieConfig.createSessionCookie(context, session.getId(), secure);
				response.addCookie(sessionCookie);
			}
		}
		
		finally {
			// Runs even when a later valve throws, so the session is still saved.
			end(request);
		}
	}

	private void end(Request request)
	{
		Session session = request.getSessionInternal(false);
		if (session != null) {
			try {
				// All three branches make the same save call, so any ZodiacBaseManager is saved. A
				// null manager matches none of them and nothing is saved.
				if(manager instanceof ZodiacEssManager)
					manager.save(session);
				else if(manager instanceof ZodiacManager)
					manager.save(session);
						else if(manager instanceof ZodiacBaseManager)
							manager.save(session);
			} catch (Throwable e) {
				// Save errors are only logged, so they never reach the client's response.
				Logger.getInstance().printDebug("VALVE ERR",e);
			}
		}
	}

}
