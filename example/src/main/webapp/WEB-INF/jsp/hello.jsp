<%@ page contentType="text/html;charset=utf-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Albeto example</title></head>
<body>
<h1>Hello, <c:out value="${controller.model.name}"/>!</h1>
</body>
</html>
