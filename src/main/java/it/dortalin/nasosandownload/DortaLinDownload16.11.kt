package it.dortalin.nasosandownload
