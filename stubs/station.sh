#!/usr/bin/env bash
# The station on this machine, for the tests and the start: Debian's Icecast 2 (icecast.xml) fed by
# one ezstream a mount (ezstream-low.xml, ezstream-hi.xml), each looping MP3s of silence that lame
# makes here, tagged with the titles given.
#   bash stubs/station.sh start "Low One,Low Two" "Hi One,Hi Two"   # titles of /low.mp3, of /hi.mp3
#   bash stubs/station.sh stop
set -e
here=$(cd "$(dirname "$0")" && pwd)
work=/tmp/lorvara-station   # icecast.xml and the ezstream configs name it too

stop() {
    if [ -f $work/pids ]; then kill $(cat $work/pids) 2>/dev/null || true; fi
    rm -f $work/pids
}

# Makes the mount's tracks and playlist: $1 the mount, $2 its titles, $3 its bitrate
tracks() {
    mkdir -p $work/$1
    : > $work/$1.m3u
    IFS=, read -ra titles <<< "$2"
    for i in "${!titles[@]}"; do
        # 3 seconds of silence, 16-bit mono at 44.1 kHz: not a multiple of the
        # 4 seconds (low) or 2 (hi) between ICY metadata blocks, so every title is sent
        head -c 264600 /dev/zero | lame --quiet -r -s 44.1 --bitwidth 16 -m m -b $3 \
            --tt "${titles[$i]}" - $work/$1/$i.mp3 2>/dev/null
        echo $work/$1/$i.mp3 >> $work/$1.m3u
    done
}

answers() {
    curl -s -m 2 http://127.0.0.1:8000/status-json.xsl | grep -q "$1"
}

wait_for() {
    for _ in $(seq 100); do answers "$1" && return; sleep 0.1; done
    echo "station: $1 does not answer" >&2
    stop
    exit 1
}

case "$1" in
start)
    stop
    mkdir -p $work
    tracks low "${2:-Low One,Low Two}" 32
    tracks hi "${3:-Hi One,Hi Two}" 64
    chown -R icecast2 $work
    icecast2 -c $here/icecast.xml > $work/icecast.out 2>&1 &
    echo $! >> $work/pids
    wait_for icestats
    for mount in low hi; do
        ezstream -c $here/ezstream-$mount.xml > $work/ezstream-$mount.out 2>&1 &
        echo $! >> $work/pids
    done
    wait_for /low.mp3
    wait_for /hi.mp3
    ;;
stop)
    stop
    ;;
esac
