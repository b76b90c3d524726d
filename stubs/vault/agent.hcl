# Vault agent: logs in by AppRole and proxies the API with its own token.
# stubs/up fills in STATE, the folder where it writes the servers' details.
pid_file = "STATE/agent.pid"

vault {
  address = "https://127.0.0.1:8200"
  ca_cert = "STATE/tls/vault-ca.pem"
}

auto_auth {
  method "approle" {
    config = {
      role_id_file_path                   = "STATE/reader.role_id"
      secret_id_file_path                 = "STATE/reader.secret_id"
      remove_secret_id_file_after_reading = false
    }
  }
}

api_proxy {
  use_auto_auth_token = true
}

listener "tcp" {
  address     = "127.0.0.1:8100"
  tls_disable = true
}
