#!/usr/bin/env bash
# Stand-in for the phone's Wi-Fi LAN, which getDevices scans; run as root, again without harm.
# A veth pair whose wsc0 holds the phone's address 127.77.0.1/29 and three devices' addresses, all
# loopback, so no probe leaves this machine. 127.77.0.2 has a MAC in the ARP table, 127.77.0.3
# none. HTTP/1.1 web servers on port 80, which answer 400 to a request without a Host header and
# keep the connection open unless the client asks to close it: the phone's own and .2 and .3 answer
# 200, .4 answers 404.
set -eu
ip link show wsc0 >/dev/null 2>&1 || ip link add wsc0 type veth peer name wsc1
ip link set wsc0 up
ip link set wsc1 up
for host in 1 2 3 4; do
    ip addr replace 127.77.0.$host/29 dev wsc0
done
ip neigh replace 127.77.0.2 lladdr 02:00:00:00:00:02 dev wsc0 nud permanent
www=/tmp/wsc-www
pkill -f "$www" || true
while pgrep -f "$www" >/dev/null; do sleep 0.1; done
server='
import http.server, sys
class Handler(http.server.SimpleHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    def do_GET(self):
        if "Host" not in self.headers:
            return self.send_error(400)
        super().do_GET()
http.server.ThreadingHTTPServer((sys.argv[1], 80), lambda *args: Handler(*args, directory=sys.argv[2])).serve_forever()
'
mkdir -p $www
for host in 1 2 3 4; do
    # .4 serves a folder that isn't there, so it answers 404.
    dir=$www; [ $host = 4 ] && dir=$www/none
    nohup python3 -c "$server" 127.77.0.$host "$dir" >/dev/null 2>&1 &
done
for host in 1 2 3 4; do
    for try in $(seq 50); do
        (exec 3<>/dev/tcp/127.77.0.$host/80) 2>/dev/null && break
        sleep 0.1
    done
done
