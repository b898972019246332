-- Role bindings of the MDS's PostgreSQL store (DbAuthStore applies this when the table is missing).
-- scope: {"path": [...], "clusters": {...}}; resources: a JSON list of resource patterns, [] for a
-- binding without resources. Deleted bindings stay, with deleted = true, for the internal listing.
CREATE TABLE IF NOT EXISTS role_bindings (
  principal TEXT NOT NULL,
  role TEXT NOT NULL,
  scope JSONB NOT NULL,
  resources JSONB NOT NULL DEFAULT '[]',
  deleted BOOLEAN NOT NULL DEFAULT FALSE,
  updated_at TIMESTAMPTZ NOT NULL DEFAULT now(),
  PRIMARY KEY (principal, role, scope)
);

-- The cloud MDS's bootstrap admin.
INSERT INTO role_bindings (principal, role, scope)
VALUES ('User:flowserviceadmin', 'CCloudRoleBindingAdmin', '{"path": [], "clusters": {}}')
ON CONFLICT DO NOTHING;
