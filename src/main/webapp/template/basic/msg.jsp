<%@ page contentType="text/html;charset=UTF-8" %>
<html><body><%= String.valueOf(request.getParameter("tipInfo")).replace("&", "&amp;").replace("<", "&lt;") %></body></html>
