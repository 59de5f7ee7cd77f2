#!/bin/sh
# Stand-in launcher for Linux: dexter starts Maven as mvn.cmd, the Windows launcher's name;
# this script hands every argument on to the real `mvn`.
exec mvn "$@"
