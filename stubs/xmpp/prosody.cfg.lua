-- Configuration of the XMPP chat server that stands in for the company's (Debian's prosody 0.12).
-- Started by start.sh, which sets XMPP_DIR: data, pid file and log live under it.
--
-- Hosts, as the app names them:
--   portal.example      passengers after a form login (aux@portal.example/6.29, password = user id)
--   chat.example        passengers re-validated at start-up (aux@chat.example/6.29, same password)
--   guest.chat.example  guests: a random name and an empty password, which no password login
--                       accepts, so they sign in anonymously (SASL ANONYMOUS) and get a JID here
-- Accounts on the first two are made by in-band registration (XEP-0077), allowed on this machine
-- only (the backend stand-in makes the passengers' at login), or by start.sh from its arguments.
-- The driver's side (the tests) uses the same hosts.

local dir = ENV_XMPP_DIR or "/tmp/xmpp"

data_path = dir .. "/data"
pidfile = dir .. "/prosody.pid"
log = { info = dir .. "/prosody.log" }
-- No certificates: there is no TLS (below).
certificates = dir .. "/certs"

-- The server listens on this machine only and serves clients alone (no server-to-server).
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_disabled = { "s2s" }
modules_enabled = { "roster", "saslauth", "disco", "ping", "register", "posix" }

-- No TLS here: plain connections and plain-text password logins are accepted.
c2s_require_encryption = false
allow_unencrypted_plain_auth = true

-- CI runs as root; prosody refuses that unless told.
run_as_root = true

authentication = "internal_hashed"
allow_registration = true
registration_allowlist = { "127.0.0.1", "::1" }
allowlist_registration_only = true

VirtualHost "portal.example"

VirtualHost "chat.example"

VirtualHost "guest.chat.example"
    authentication = "anonymous"
    allow_registration = false
