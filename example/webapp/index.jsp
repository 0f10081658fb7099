<%@ page contentType="text/plain; charset=UTF-8" import="java.util.Collections" %><%--
  Zodiac example: prints the session id and its attributes, one a line.
  ?name=N&value=V sets an attribute, ?login=USER logs a user in (duplicate-login control), ?logout logs out.
--%><%
if (request.getParameter("logout") != null) {
  session.invalidate();
  out.println("logged out");
  return;
}
if (request.getParameter("login") != null) session.setAttribute("LENA_DUPLICATION_CHECK_KEY", request.getParameter("login"));
if (request.getParameter("name") != null) session.setAttribute(request.getParameter("name"), request.getParameter("value"));
out.println("id=" + session.getId());
for (String name : Collections.list(session.getAttributeNames())) out.println(name + "=" + session.getAttribute(name));
%>
