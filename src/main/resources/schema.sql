CREATE TABLE IF NOT EXISTS om_mailtable (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	recipient VARCHAR(1024),
	cc VARCHAR(1024),
	bcc VARCHAR(1024),
	replyto VARCHAR(255),
	mittente VARCHAR(255),
	application VARCHAR(255),
	oggetto VARCHAR(1024),
	messaggio TEXT,
	tipoMsg VARCHAR(64),
	allegato VARCHAR(1024),
	creation TIMESTAMP,
	scheduled TIMESTAMP,
	sent TIMESTAMP,
	retries INT,
	priority INT
);

CREATE TABLE IF NOT EXISTS om_mail_config (
	application VARCHAR(255),
	mittente VARCHAR(255),
	mailuser VARCHAR(255),
	mailpass VARCHAR(255),
	mailserver VARCHAR(255)
);
