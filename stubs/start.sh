#!/usr/bin/env bash
# Starts the stand-ins (stubs/), then the launcher with a fresh data folder (or the one given).
# Build first with the README's build command. Usage: bash stubs/start.sh [data-folder]
set -u
cd "$(dirname "$0")/.."
stand=stubs/web/target/stand
rm -f "$stand/ready"
java -cp stubs/web/target/stubs-web.jar stubs.Stand "$stand" > "$stand/stand.log" 2>&1 &
stand_pid=$!
trap 'kill $stand_pid 2>/dev/null' EXIT
for _ in $(seq 100); do [ -f "$stand/ready" ] && break; sleep 0.1; done
[ -f "$stand/ready" ] || { echo "stand-ins did not start: $stand/stand.log"; exit 1; }
dir=${1:-$(mktemp -d /tmp/renvotor-XXXX)}
mkdir -p "$dir"
# The launcher's router setting points at the stand-in router (stubs.Router) on the stand's address.
[ -f "$dir/port-mappings.json" ] || echo "{\"router\": \"$(cat "$stand/ready")\", \"open\": []}" > "$dir/port-mappings.json"
# The assistant's setting points at the stand-in model server (stubs.ModelServer) on the stand's address.
[ -f "$dir/ai.json" ] || echo "{\"url\": \"http://$(cat "$stand/ready"):11434/v1\"}" > "$dir/ai.json"
echo "stand-ins: $stand/stand.log; data folder: $dir"
# The browser stand-in answers where the launcher would open a web page.
export PATH="$PWD/stubs/bin:$PATH"
java -Djdk.net.hosts.file="$stand/hosts" -Djavax.net.ssl.trustStore="$stand/trust.p12" \
     -Djavax.net.ssl.trustStorePassword=renvotor -jar renvotor/target/renvotor.jar --dir "$dir"
