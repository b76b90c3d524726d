# Grants nothing: its logins may read no secret and may not ask for their capabilities.
path "sys/nothing" {
  capabilities = ["deny"]
}
