<%@ page session="false" contentType="text/plain; charset=UTF-8" %>You were logged out: the same user has logged in elsewhere.
