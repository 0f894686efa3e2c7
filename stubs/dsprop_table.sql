-- Stand-in for DocuShare's dsprop_table: the columns the repair tool reads and writes.
CREATE TABLE dsprop_table (
	handle_id bigint NOT NULL,
	propname varchar(255) NOT NULL,
	textval text
);
