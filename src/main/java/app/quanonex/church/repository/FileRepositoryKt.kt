package app.quanonex.church.repository
