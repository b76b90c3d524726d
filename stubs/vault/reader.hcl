# May read both KV mounts and ask for its own capabilities.
path "kv1/*" {
  capabilities = ["read"]
}
path "kv2/data/*" {
  capabilities = ["read"]
}
path "sys/capabilities-self" {
  capabilities = ["update"]
}
