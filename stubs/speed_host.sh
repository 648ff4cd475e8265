#!/usr/bin/env bash
# Stand-in for the speed test's remote servers: a network namespace behind a veth pair on a private /30
# that exists only on this machine, with an ICMP echo responder that answers after a set delay and an
# HTTP server that streams downloads and reads uploads at set rates (stubs/speed_host.py).
# Usage: speed_host.sh up | down | run <command...> (brings it up, runs the command, brings it down).
# Settings: SPEED_HOST_DELAY_MS (25), SPEED_HOST_DOWNLOAD_RATE and SPEED_HOST_UPLOAD_RATE in bytes/s (4000000).
set -u
NS=speedhost
HERE=$(cd "$(dirname "$0")" && pwd)
: "${SPEED_HOST_DELAY_MS:=25}" "${SPEED_HOST_DOWNLOAD_RATE:=4000000}" "${SPEED_HOST_UPLOAD_RATE:=4000000}"

up() {
    down
    ip netns add $NS
    ip link add speedhost0 type veth peer name speedhost1
    ip link set speedhost1 netns $NS
    ip addr add 10.213.0.1/30 dev speedhost0
    ip link set speedhost0 up
    ip netns exec $NS ip addr add 10.213.0.2/30 dev speedhost1
    ip netns exec $NS ip link set speedhost1 up
    ip netns exec $NS ip link set lo up
    ip netns exec $NS sysctl -qw net.ipv4.icmp_echo_ignore_all=1
    ip netns exec $NS python3 "$HERE/speed_host.py" icmp "$SPEED_HOST_DELAY_MS" >/tmp/speedhost-icmp.log 2>&1 &
    ip netns exec $NS python3 "$HERE/speed_host.py" http "$SPEED_HOST_DOWNLOAD_RATE" "$SPEED_HOST_UPLOAD_RATE" >/tmp/speedhost-http.log 2>&1 &
    for _ in $(seq 50); do
        ip netns exec $NS python3 -c "import socket; socket.create_connection(('10.213.0.2', 8080), 1)" 2>/dev/null && return 0
        sleep 0.1
    done
    echo "speed host did not start" >&2
    return 1
}

down() {
    if ip netns list | grep -qw $NS; then
        ip netns pids $NS | xargs -r kill
        ip netns del $NS
    fi
    ip link del speedhost0 2>/dev/null
    return 0
}

case "${1:-}" in
    up) up ;;
    down) down ;;
    run) shift; up || { down; exit 1; }; "$@"; rc=$?; down; exit $rc ;;
    *) echo "usage: $0 up|down|run <command...>" >&2; exit 2 ;;
esac
