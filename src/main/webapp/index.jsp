<%@ page session="true" contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/cj-sessions.tld" prefix="cj" %>
<html>
<body>
<p><cj:IsNewSession>New session: reload this page to join it.</cj:IsNewSession>
<cj:IsNotNewSession>You have joined this session.</cj:IsNotNewSession>
<cj:validSession>The session is valid.</cj:validSession></p>

<p>Inactive: <cj:SessionInactiveTime/> ms = <cj:SessionInactiveTime formatted="true"/></p>
<p>Left before expiry: <cj:SessionTTL/> ms = <cj:SessionTTL formatted="true"/></p>
<p>Used: <cj:SessionUsedTime/> ms = <cj:SessionUsedTime formatted="true"/></p>

<cj:SessionInactiveTime id="inactiveMs"/><cj:SessionInactiveTime id="inactive" formatted="true"/>
<cj:SessionTTL id="ttlMs"/><cj:SessionTTL id="ttl" formatted="true"/>
<cj:SessionUsedTime id="usedMs"/><cj:SessionUsedTime id="used" formatted="true"/>
<p>Stored: inactive <%= inactiveMs %> ms = <%= inactive %>,
left <%= ttlMs %> ms = <%= ttl %>,
used <%= usedMs %> ms = <%= used %></p>
</body>
</html>
