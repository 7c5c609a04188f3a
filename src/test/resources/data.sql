-- 示例客户端: example-client / example-secret; client_secret由jasypt加密(密码见application.properties)
insert into oauth_client_details (client_id, client_secret, scope, authorized_grant_types, web_server_redirect_uri, autoapprove)
values ('example-client', 'Sci4Jh5iwwmdZz5vQ8R3zQmCGtF2ui8HYtqFt+YXrXiqdrKrb5MAZMMgjUbBi6eY', 'all',
	'password,authorization_code,refresh_token', 'http://localhost:8080/authorized', 'true');
