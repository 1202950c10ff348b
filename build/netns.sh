#!/usr/bin/env bash
# Runs a command in a network namespace of its own: lo with multicast, and a veth pair
# (10.77.0.1 on v0, 10.77.0.2 on v1) so that jUPnP finds a non-loopback interface. No packet
# leaves the machine. Usage: bash build/netns.sh <command...>
if [ -z "${TALVIRIX_NETNS:-}" ]; then
  exec unshare -n env TALVIRIX_NETNS=1 bash "$0" "$@"
fi
set -e
ip link set lo up
ip link set lo multicast on
ip link add v0 type veth peer name v1
ip addr add 10.77.0.1/24 dev v0
ip addr add 10.77.0.2/24 dev v1
ip link set v0 up
ip link set v1 up
ip link set v0 multicast on
ip route add 224.0.0.0/4 dev v0
exec "$@"
